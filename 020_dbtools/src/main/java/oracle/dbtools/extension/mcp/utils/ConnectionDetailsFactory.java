/*
 * Turns a saved connection definition into an immutable entry for connection listings. create
 * reads the user name and connect string from the definition's dbtools properties, and falls back
 * to the custom URL when no connect string is stored. The entry's display text shows either just
 * the name or the name with user and connect string, depending on the showDetails flag fixed when
 * the entry is made.
 */
package oracle.dbtools.extension.mcp.utils;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.PropertyNames;

/**
 * Makes the listing entries of saved connections.
 */
public final class ConnectionDetailsFactory {

    private ConnectionDetailsFactory() {
    }

    /** The entry of the definition, with user and connect string when details are asked for. */
    public static ConnectionDetails create(ConnectionDefinition definition, boolean showDetails) {
        String user = definition.getDbtoolsProperties().getProperty(PropertyNames.USER_NAME);
        String connectString = definition.getDbtoolsProperties().getProperty(PropertyNames.CONNECTION_STRING);
        // When no connection string is stored, the custom URL is used instead; if both are absent,
        // the entry keeps null.
        if (connectString == null) {
            connectString = definition.getDbtoolsProperties().getProperty(PropertyNames.CUSTOM_URL);
        }
        return new ConnectionDetails(definition.getConnectionName(), definition.getConnectionType(), user,
                connectString, showDetails);
    }

    /** One saved connection as the listing shows it. */
    public static final class ConnectionDetails {
        private final String name;
        private final String type;
        private final String user;
        private final String connectString;
        /**
         * This flag is fixed for each entry, so every display of the same entry takes the same
         * form.
         */
        private final boolean showDetails;

        ConnectionDetails(String name, String type, String user, String connectString, boolean showDetails) {
            this.name = name;
            this.type = type;
            this.user = user;
            this.connectString = connectString;
            this.showDetails = showDetails;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getUser() {
            return user;
        }

        public String getConnectString() {
            return connectString;
        }

        /** The name, or with details {@code name (user@connect string)}. */
        public String getConnectionDisplay() {
            if (!showDetails) {
                return name;
            }
            // Null parts print as empty text. For example, name mcpdb with user scott and connect
            // string //localhost:1521/mcp gives "mcpdb (scott@//localhost:1521/mcp)", and the same
            // entry with no user gives "mcpdb (@//localhost:1521/mcp)".
            return name + " (" + (user == null ? "" : user) + "@" + (connectString == null ? "" : connectString) + ")";
        }

        /**
         * String concatenation and logging therefore show the same text as the listing.
         */
        @Override
        public String toString() {
            return getConnectionDisplay();
        }
    }
}
