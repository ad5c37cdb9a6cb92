/*
 * Serves the strings of one resource bundle through static methods. A single private instance,
 * created when the class loads and bound to the bundle name and this class's loader, receives
 * every call and forwards it to the matching MessagesBase method; get is only another name for
 * getString.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the script runner classes (context, PL/SQL runner, executor).
 */
public class Messages extends MessagesBase {

    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.Messages"; //$NON-NLS-1$
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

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
