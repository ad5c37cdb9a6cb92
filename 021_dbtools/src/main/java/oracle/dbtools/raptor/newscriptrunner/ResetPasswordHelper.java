/*
 * Resets a password by connecting once with the new password passed as the
 * "oracle.jdbc.newPassword" property, then connecting again with it as the plain password and
 * returning that second connection. Both attempts work on copies of the caller's properties, so
 * the given props are never modified. If either step fails, the last SQLException is thrown;
 * otherwise the caller's original error is.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectProperties;

public class ResetPasswordHelper {

    public Connection resetAndReconnect(ScriptRunnerContext ctx, String username, String urlOrig,
            Properties props, String newPassword, Throwable firstError) throws Throwable {
        // DriverManager::getConnection fits ConnectionCreator's signature, so this overload opens
        // real JDBC connections.
        return resetAndReconnect(ctx, username, urlOrig, props, newPassword, firstError, DriverManager::getConnection);
    }

    public Connection resetAndReconnect(ScriptRunnerContext ctx, String username, String urlOrig,
            Properties props, String newPassword, Throwable firstError,
            ConnectionCreator creator) throws Throwable {
        boolean reset_ok = false;
        Properties localProps = new Properties();
        localProps.putAll(props);
        SQLException toReport = null;
        localProps.setProperty("oracle.jdbc.newPassword", newPassword);
        // The reset connection is closed right away; reaching the body only shows the reset was
        // accepted.
        try (Connection conn = creator.createConnection(urlOrig, localProps)) {
            reset_ok = true;
        } catch (SQLException e) {
            toReport = e;
        }

        Connection conn = null;
        if (reset_ok) {
            Properties testProps = new Properties();
            testProps.putAll(props);
            // drop any reset from previous calls
            testProps.remove("oracle.jdbc.newPassword");
            testProps.setProperty("password", newPassword);
            if (ctx != null) {
                // Stores the URL and new-password properties in the context so later use of the
                // connection details sees the new password.
                ctx.putProperty("cli.conn.url", urlOrig);
                ctx.putProperty("cli.conn.props", ConnectProperties.of(testProps));
            }
            try {
                conn = creator.createConnection(urlOrig, testProps);
            } catch (SQLException ex) {
                toReport = ex;
            }
        }

        // A connection returned already closed, with no exception recorded, ends in firstError
        // being thrown.
        if (conn != null && !conn.isClosed()) {
            return conn;
        }
        // Report the reset or reconnect failure if there was one, otherwise the original error.
        if (toReport != null) {
            throw toReport;
        } else {
            throw firstError;
        }
    }

    public interface ConnectionCreator {
        Connection createConnection(String url, Properties props) throws SQLException;
    }
}
