// Stand-in for the maker's connection helper lookup (kept in 022: it works on ConnectionDefinition).
package oracle.dbtools.core.connections.helpers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.core.connections.helpers.ora.BaseOracleConnectionHelper;

/**
 * Picks the helper that opens a saved connection. Every saved connection here is an Oracle
 * database one (type ORACLE_DATABASE, or none recorded).
 */
public final class ConnectionHelperFactory {
    private ConnectionHelperFactory() {
    }

    public static ConnectionHelper findHelper(ConnectionHelperContext context) {
        // The context is not inspected; every saved connection gets the Oracle helper.
        return new BaseOracleConnectionHelper(context);
    }

    /** A helper for no saved connection: it keeps no credentials and cannot connect. */
    public static ConnectionHelper createFallbackHelper() {
        // Both requires methods return true and the credentials are empty, so a caller asks for
        // user and password. Connecting still always fails.
        return new ConnectionHelper() {
            @Override
            public ConnectCredentials getCredentials() {
                return ConnectCredentials.empty();
            }

            @Override
            public boolean requiresUsername() {
                return true;
            }

            @Override
            public boolean requiresPassword() {
                return true;
            }

            @Override
            public Connection createConnection(ConnectCredentials credentials, Properties properties)
                    throws SQLException {
                throw new SQLException("No saved connection to connect with");
            }
        };
    }
}
