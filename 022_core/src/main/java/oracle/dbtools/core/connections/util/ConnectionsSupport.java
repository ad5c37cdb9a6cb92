// Stand-in for the maker's saved-connections facade (kept in 022: it works on ConnectionStorage).
package oracle.dbtools.core.connections.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;

import oracle.dbtools.core.connections.helpers.ConnectCredentials;
import oracle.dbtools.core.connections.helpers.ConnectionHelper;
import oracle.dbtools.core.connections.helpers.ConnectionHelperContext;
import oracle.dbtools.core.connections.helpers.ConnectionHelperFactory;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionReference;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.core.connections.storage.PropertyNames;
import oracle.dbtools.core.connections.storage.StoreException;
import oracle.dbtools.core.connections.storage.Wallet;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Looks up, creates, saves and opens saved connections by name.
 */
public final class ConnectionsSupport implements PropertyNames {
    private final ConnectionStorage storage;
    private final Properties productProperties;

    private ConnectionsSupport(ConnectionStorage storage, Properties productProperties) {
        this.storage = storage;
        this.productProperties = productProperties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static ConnectionsSupport of(ConnectionStorage storage) {
        return builder().storage(storage).build();
    }

    public static ConnectionsSupport ofDefaultStore() {
        return builder().build();
    }

    public ConnectionStorage getStorage() {
        return storage;
    }

    /** The saved connection of this name, or null. */
    public ConnectionReference lookupConnection(String name) {
        // Where names repeat, this is the alphabetically first folder.
        return storage.findConnectionByName(name).orElse(null);
    }

    /** The definition of the saved connection of this name, if any. */
    public Optional<ConnectionDefinition> findDefinition(String name) {
        // A folder that no longer holds a definition maps to an empty Optional.
        return storage.findConnectionByName(name).map(ConnectionReference::getConnectionDefinition);
    }

    /** Opens the saved connection with the credentials saved with it. */
    public Connection openConnection(String name) throws SQLException {
        final ConnectionHelper helper = helperFor(name);
        // The product properties go to every connection opened.
        return helper.createConnection(helper.getCredentials(), productProperties);
    }

    /**
     * Opens the saved connection as the given user; a null user, an absent password or a null
     * role fall back to the saved ones.
     */
    public Connection openConnection(String name, String username, TextSecret password, String role) throws SQLException {
        final ConnectionHelper helper = helperFor(name);
        final ConnectCredentials saved = helper.getCredentials();
        // An empty username or role also falls back to the saved value. A password falls back only
        // when it is null or absent.
        final ConnectCredentials creds = ConnectCredentials.of(
                username != null && !username.isEmpty() ? username : saved.getUsername(),
                password != null && password.isPresent() ? password : saved.getPassword(),
                role != null && !role.isEmpty() ? role : saved.getRole());
        return helper.createConnection(creds, productProperties);
    }

    private ConnectionHelper helperFor(String name) throws SQLException {
        // An unknown name and a folder without a definition both become a SQLException, so callers
        // handle one exception type.
        final ConnectionDefinition def = findDefinition(name)
                .orElseThrow(() -> new SQLException("Unknown connection " + name));
        return ConnectionHelperFactory.findHelper(ConnectionHelperContext.builder(def).build());
    }

    /** A new Oracle database connection definition (not saved yet); the password is copied. */
    public ConnectionDefinition createOracleConnectionDefinition(String name, String connectString, String username,
            TextSecret password) {
        // The folder identifier comes from the name, e.g. "my db/1" gives "my db_2f1".
        final ConnectionDefinition.Builder b = ConnectionDefinition.builder(ConnectionStorage.createIdentifier(name))
                .dbtoolsProperty(NAME, name)
                .dbtoolsProperty(TYPE, ORACLE_DATABASE_TYPE);
        // A null value leaves the property out instead of storing an empty one.
        if (connectString != null) {
            b.dbtoolsProperty(CONNECTION_STRING, connectString);
        }
        if (username != null) {
            b.dbtoolsProperty(USER_NAME, username);
        }
        // savePassword is set only when a password is given; otherwise the wallet is empty.
        if (password != null && password.isPresent()) {
            b.dbtoolsProperty(SAVE_PASSWORD, "true");
        }
        return b.wallet(Wallet.ofPassword(password)).build();
    }

    /** Saves the definition in the store. */
    public void storeConnection(ConnectionDefinition definition) throws StoreException {
        storage.storeConnection(definition);
    }

    public static final class Builder {
        private ConnectionStorage storage;
        /**
         * This same Properties object is handed to each instance this builder builds.
         */
        private final Properties productProperties = new Properties();

        private Builder() {
        }

        public Builder storage(ConnectionStorage storage) {
            this.storage = storage;
            return this;
        }

        /** A driver property added to every connection opened, e.g. v$session.program. */
        public Builder productProperty(String key, String value) {
            productProperties.setProperty(key, value);
            return this;
        }

        public ConnectionsSupport build() {
            // With no storage given, the system store is taken at build time. A later change of
            // the home folder does not reach this instance.
            return new ConnectionsSupport(storage != null ? storage : ConnectionStorage.instance(), productProperties);
        }
    }
}
