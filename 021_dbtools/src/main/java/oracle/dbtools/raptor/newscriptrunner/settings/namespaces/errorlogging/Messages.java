/*
 * Loads the errorlogging message bundle through one static instance and resolves keys against it.
 * The constants are bundle keys that ErrorLoggingNamespace passes to getString for parse errors
 * and runtime failures.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.errorlogging;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Localized messages for the {@code errorlogging} settings namespace.
 */
public class Messages extends MessagesBase {

    /**
     * Each constant is the key itself, so a key missing from the bundle fails at lookup time, not
     * at compile time.
     */
    public static final String INVALID_OFF = "INVALID_OFF"; //$NON-NLS-1$
    public static final String NOT_CONNECTED = "NOT_CONNECTED"; //$NON-NLS-1$
    public static final String NUCLEO_UNSUPPORTED = "NUCLEO_UNSUPPORTED"; //$NON-NLS-1$
    public static final String TABLE_UNAVAILABLE = "TABLE_UNAVAILABLE"; //$NON-NLS-1$
    public static final String INVALID_ON = "INVALID_ON"; //$NON-NLS-1$

    /**
     * Bundle base name, resolved with this class's class loader.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.errorlogging.Messages"; //$NON-NLS-1$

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

    /**
     * Alias of getString, returning the same value for a key.
     */
    public static String get(final String key) {
        return getString(key);
    }

    /**
     * Fills the message's placeholders with the arguments in order.
     */
    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }

}
