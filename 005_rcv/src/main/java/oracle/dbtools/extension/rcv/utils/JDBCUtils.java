/*
 * Opens Oracle JDBC connections through the dbtools connection helper. When needed, it first turns
 * a TNS alias into a full descriptor, and it adds wallet properties only for TCPS descriptors.
 * isTLS makes that decision by scanning the descriptor text. The close overloads release JDBC
 * resources while ignoring nulls and errors.
 */
package oracle.dbtools.extension.rcv.utils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.core.connections.helpers.ConnectCredentials;
import oracle.dbtools.core.connections.helpers.ConnectionHelper;
import oracle.dbtools.core.connections.helpers.ConnectionHelperContext;
import oracle.dbtools.core.connections.helpers.ConnectionHelperFactory;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;

/**
 * Util to manage JDBC connections
 */
public class JDBCUtils {

    /**
     * Filled by String.format with the wallet directory; for walletPath /opt/wallet it yields
     * (SOURCE=(METHOD=FILE)(METHOD_DATA=(DIRECTORY=/opt/wallet))).
     */
    private static final String WALLET = "(SOURCE=(METHOD=FILE)(METHOD_DATA=(DIRECTORY=%s)))";

    /**
     * Opens a connection, resolving the connect descriptor from tnsnames.ora (if needed)
     */
    public static Connection getConnection(String dbUsername, TextSecret dbPassword, String connectionDescriptor, String role, String walletPath, String dbUniqueName) throws Exception {
        return getConnection(dbUsername, dbPassword, connectionDescriptor, role,walletPath,dbUniqueName, true);
    }

    public static Connection getConnection(String dbUsername, TextSecret dbPassword, String connectionDescriptor, String role, String walletPath, String dbUniqueName, boolean validate) throws Exception {
        // Resolve connect descriptor (if necessary)
        // Connection descriptor can be TNS entry for fresh archive setup
        if (!ConnectStringUtils.validate(connectionDescriptor)) {
            // A descriptor that ConnectStringUtils rejects is treated as a tnsnames alias and
            // replaced by the entry found for this database. Every later step, including the TLS
            // check, therefore sees the resolved text.
            connectionDescriptor = TnsnamesHelper.getTnsNamesEntry(dbUniqueName, connectionDescriptor);
        }

        ConnectionsSupport connectionsSupport = ConnectionsSupport.builder().build();
        Connection connection = null;
        // Within this method the definition serves only to pick the connection helper.
        ConnectionDefinition connectionDefinition = connectionsSupport.createOracleConnectionDefinition("JDBCConnection", connectionDescriptor, dbUsername, dbPassword);
        ConnectionHelper helper = ConnectionHelperFactory.findHelper(ConnectionHelperContext.builder(connectionDefinition).build());

        try {
            Properties props = new Properties();
            String wallet=null;
            if(walletPath != null){
                wallet=String.format(WALLET,walletPath);
            }
            // Wallet and server DN matching are set only when the descriptor uses TCPS and a
            // wallet path was given. Otherwise props stays empty.
            if(isTLS(connectionDescriptor) && wallet != null) {
                props.setProperty("oracle.net.ssl_server_dn_match", "true");
                props.setProperty("oracle.net.wallet_location", wallet);
            }
            // The role travels with the credentials rather than in props.
            connection =  helper.createConnection(ConnectCredentials.of(dbUsername, dbPassword, role), props);
        } catch (Exception e) {
            // Logs at SEVERE and rethrows the same exception, so callers still see the original
            // failure.
            RCVCommandBase.getLogger().getLogger().log(Level.SEVERE, "JDBCUtil unable to establish connection: " + e.getMessage());
            throw e;
        }

        return connection;
    }

    public static boolean isTLS(String connectionDescriptor) {
        if (connectionDescriptor == null || connectionDescriptor.isBlank()) {
            return false;
        }

        // Quick check for LDAP/EZConnect URL format
        if (connectionDescriptor.toUpperCase().contains("TCPS://")) {
            return true;
        }

        // Pattern to match (PROTOCOL=TCPS) in various formats
        Pattern protocolPattern = Pattern.compile("\\(\\s*PROTOCOL\\s*=\\s*([^\\)]+)\\)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = protocolPattern.matcher(connectionDescriptor);

        while (matcher.find()) {
            String protocol = matcher.group(1).trim();
            if ("TCPS".equalsIgnoreCase(protocol)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both closes run even if the first fails, because each single close swallows its own
     * exception.
     */
    public static void close(Connection connection, CallableStatement callableStatement) {
        close(connection);
        close(callableStatement);
    }

    public static void close(PreparedStatement preparedStatement, ResultSet resultSet) {
        close(preparedStatement);
        close(resultSet);
    }

    /**
     * Each single-resource close is null-safe and discards any exception from close, so it can sit
     * in a finally block without masking another error.
     */
    public static void close(Connection connection) {
        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
        }
    }

    public static void close(CallableStatement callableStatement) {
        try {
            if (callableStatement != null) callableStatement.close();
        } catch (Exception e) {
        }
    }

    public static void close(PreparedStatement preparedStatement) {
        try {
            if (preparedStatement != null) preparedStatement.close();
        } catch (Exception e) {
        }
    }

    public static void close(ResultSet resultSet) {
        try {
            if (resultSet != null) resultSet.close();
        } catch (Exception e) {
        }
    }

    public static void close(Statement statement) {
        try {
            if (statement != null) statement.close();
        } catch (Exception e) {
        }
    }
}
