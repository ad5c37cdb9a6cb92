/*
 * Gives static access to the script runner's message bundle. One private instance is built when
 * the class loads, passing the bundle name and this class's loader to MessagesBase, and each
 * static method hands its call to that instance.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the script runner (errors with line numbers, connect and restriction messages).
 */
public class ScriptRunnerDbArb extends MessagesBase {

    /**
     * The bundle's base name equals this class's own fully qualified name.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb"; //$NON-NLS-1$
    private static final ScriptRunnerDbArb INSTANCE = new ScriptRunnerDbArb();

    private ScriptRunnerDbArb() {
        super(BUNDLE_NAME, ScriptRunnerDbArb.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Returns the same result as getString, under a shorter name.
     */
    public static String get(final String key) {
        return getString(key);
    }

    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
