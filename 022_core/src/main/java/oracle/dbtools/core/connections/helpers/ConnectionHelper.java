// Stand-in for the maker's saved-connection opener (kept in 022: it works on ConnectionDefinition).
package oracle.dbtools.core.connections.helpers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens the database connection a saved connection describes.
 */
public interface ConnectionHelper {

    /** The credentials kept with the saved connection (user, password, role). */
    ConnectCredentials getCredentials();

    /** Whether a user must still be given (none is kept). */
    boolean requiresUsername();

    /** Whether a password must still be given (none is kept). */
    boolean requiresPassword();

    /**
     * Opens a connection logging in with the given credentials; the properties are added to the
     * driver properties kept with the saved connection.
     */
    Connection createConnection(ConnectCredentials credentials, Properties properties) throws SQLException;
}
