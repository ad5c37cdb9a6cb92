package oracle.dbtools.raptor.utils;

import java.util.ResourceBundle;

/**
 * These constants are keys into the ConnectionMessages bundle, and each key's value equals its
 * name, so a renamed constant must keep its string in step with the bundle entry.
 */
public class ConnectionMessages extends oracle.dbtools.core.l8n.MessagesBase {
    public static final String GENERATE_CONNECTIONS = "GENERATE_CONNECTIONS";
    public static final String CLOSE_CANCELED_BY_USER = "CLOSE_CANCELED_BY_USER";
    public static final String CONNECTION_CANCELED_BY_USER = "CONNECTION_CANCELED_BY_USER";


    // Boilerplate code:
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.utils.ConnectionMessages";
    /**
     * Created eagerly when the class loads, so the static accessors below never see a null
     * instance.
     */
    private static final ConnectionMessages INSTANCE = new ConnectionMessages();

    private ConnectionMessages() {
        // The bundle is resolved through this class's own loader, so it is found beside the class
        // rather than on the caller's path.
        super(BUNDLE_NAME, ConnectionMessages.class.getClassLoader());
    }

    /**
     * Returns the resource bundle backing these messages
     *
     * @return The resource bundle
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    /**
     * Returns the value for the given key as a String from the default ResourceBundle
     *
     * @param key     The key
     * @return The value for the given key as a String
     */
    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Returns the value for the given key as a String from the default ResourceBundle
     *
     * @param key     The key
     * @return The value for the given key as a String
     */
    public static String get(final String key) {
        // Same result as getString; this is only a shorter alias.
        return getString(key);
    }

    /**
     * Returns the value of the given key formatted with the given arguments
     *
     * @param key     The key to be used in the ResourceBundle
     * @param arguments The format arguments
     * @return The value for the given key as String
     */
    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Returns the value for the given key as an Integer from the default ResourceBundle
     *
     * @param key     The key
     * @return The value for the given key as an Integer
     */
    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
