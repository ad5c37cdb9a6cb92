// Stand-in for the maker's connections message bundle (oracle.dbtools.core.connections.ConnectionsResources).
package oracle.dbtools.core.connections;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the saved-connections library.
 */
public class ConnectionsResources extends MessagesBase {
    private static final String BUNDLE_NAME = "oracle.dbtools.core.connections.ConnectionsResources";
    private static final ConnectionsResources INSTANCE = new ConnectionsResources();

    private ConnectionsResources() {
        super(BUNDLE_NAME, ConnectionsResources.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) {
        return getString(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
