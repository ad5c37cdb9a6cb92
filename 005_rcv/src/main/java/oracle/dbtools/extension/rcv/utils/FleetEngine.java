/*
 * Opens wallet-based JDBC connections to the engine database and runs command-engine requests
 * against it. The three connection overloads resolve tns_admin, the wallet location and the
 * credential alias, then share one retrying connector. updateActionStatus executes a request's
 * prepared callable statement and reads its status outputs. retry re-executes a request while its
 * response carries a retryable failure status.
 */
package oracle.dbtools.extension.rcv.utils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineRequest;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse;
import oracle.dbtools.extension.rcv.models.commandengine.UpdateActionStatusRequest;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.jdbc.datasource.impl.OracleDataSource;

public class FleetEngine {
    // Constants
    private static final String DBMS_RA_CMD_ENGINE = "dbms_ra_cmd_engine";
    private static final String INIT = DBMS_RA_CMD_ENGINE + ".init(?, ?, ?, ?, ?)";
    private static final String CONFIGURE = DBMS_RA_CMD_ENGINE + ".configure(?, ?, ?, ?)";
    private static final String CONFIGURE_WALLET_LOCATION = DBMS_RA_CMD_ENGINE + ".configure_wallet(?, ?, ?)";
    private static final String CONFIGURE_CREDENTIAL_ALIAS = DBMS_RA_CMD_ENGINE + ".configure_credential_alias(?, ?, ?)";
    private static final String CONFIGURE_MAX_CHANNELS = DBMS_RA_CMD_ENGINE + ".configure_maxChannels(?, ?, ?)";
    private static final String CONFIGURE_LIBRA_LOCATION = DBMS_RA_CMD_ENGINE + ".configure_libra(?, ?, ?)";
    private static final String UPDATE_ACTION_STATUS = DBMS_RA_CMD_ENGINE + ".action_status(?, ?, ?, ?, ?)";
    private static final String NEXT_ACTION = DBMS_RA_CMD_ENGINE + ".next_action(?, ?, ?, ?, ?)";
    private static final String GET_ACTION = DBMS_RA_CMD_ENGINE + ".get_action(?, ?, ?, ?)";

    public static final int DATABASE_NOT_REGISTERED = 5;
    public static final int FAIL = 100;
    public static final int SUCCESS = 200;

    /**
     * Maps the numeric codes above to their names; getMessage returns null for any code missing
     * from the map, such as 0.
     */
    public static final Map<Integer, String> returnCodes = new HashMap<Integer, String>() {{
        put(FAIL, "FAIL");
        put(SUCCESS, "SUCCESS");
        put(DATABASE_NOT_REGISTERED, "DATABASE_NOT_REGISTERED");
    }};

    public static String getMessage(int returnCode) {
        return returnCodes.get(returnCode);
    }

    /**
     * Makes at most three attempts, sleeping 5000 ms after each failed one that is not final.
     * Trace: attempt one fails, so maxRetry goes from 3 to 2 after a sleep; attempt two takes it
     * to 1; attempt three fails while maxRetry is 1 and throws. The first attempt that returns a
     * connection ends the loop.
     */
    public static Connection getEngineConnection(String tnsAdmin, String walletLocation, String credentialAlias) {
        // Retry connection attempts if necessary
        Connection conn = null;
        int maxRetry = 3;
        while(maxRetry > 0){
            try{
                // The URL holds only the alias, with no user or password, so the driver has to
                // resolve the alias through tns_admin and take the login from the wallet.
                String url = "jdbc:oracle:thin:@" + credentialAlias;
                OracleDataSource ods = new OracleDataSource();
                Properties connectionProperties = new Properties();
                connectionProperties.setProperty("oracle.net.tns_admin", tnsAdmin);
                connectionProperties.setProperty("oracle.net.wallet_location", walletLocation);
                ods.setConnectionProperties(connectionProperties);
                ods.setURL(url);
                conn = ods.getConnection();
            }catch(SQLException e){
                // Invalid credentials or last attempt: give up
                if(e.getMessage().contains("ORA-01017") || maxRetry == 1) {
                     // A logon rejection throws on the first attempt, because retrying with the
                     // same wallet cannot change it. The alias, tns_admin, wallet location and the
                     // original SQLException all go to the Result factory.
                     throw Result.fengDatabaseConnectionException(credentialAlias, tnsAdmin, walletLocation, e);
                }
            }
            if(conn != null){
                break;
            }
            maxRetry--;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {
            }
        }
        return conn;
    }

    /**
     * Takes tns_admin from the agent context registered for this db unique name, and the wallet
     * and alias from that context's protected-database cache.
     */
    public static Connection getEngineConnection(String dbUniqueName) {
        FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        return getEngineConnection(fleetAgentContext.getTnsAdmin(), protectedDatabaseCache.getWalletLocation(), protectedDatabaseCache.getCredentialAlias());
    }

    /**
     * Does the same lookup as the name-based overload, but starts from the context already
     * attached to the database.
     */
    public static Connection getEngineConnection(Database database) {
        FleetAgentContext fleetAgentContext = database.getFleetAgentContext();
        return getEngineConnection(fleetAgentContext.getTnsAdmin(), fleetAgentContext.getProtectedDatabaseCache().getWalletLocation(),
                fleetAgentContext.getProtectedDatabaseCache().getCredentialAlias());
    }

    /**
     * The request must supply a statement with output parameters named O_STATUS_CODE and
     * O_STATUS_MESSAGE. The statement is not closed here, and the response carries no payload.
     */
    public static FleetEngineResponse updateActionStatus(UpdateActionStatusRequest request) throws SQLException {
        CallableStatement cs = request.getCallableStatement();
        cs.execute();
        int statusCode = cs.getInt("O_STATUS_CODE");
        String statusMessage = cs.getString("O_STATUS_MESSAGE");
        return new FleetEngineResponse<>(statusCode, statusMessage,null);
    }

    /**
     * Runs the request up to maxErrorCount times, with no delay between runs. SUCCESS, or any
     * status other than the three retryable ones, returns at once. Example with maxErrorCount 3:
     * NOT_REGISTERED, NOT_REGISTERED, SUCCESS returns the third response, while three
     * NOT_REGISTERED in a row return the last failing one. With maxErrorCount 0 or less the loop
     * never runs and null is returned.
     */
    public static <T extends FleetEngineRequest, R> FleetEngineResponse<R> retry(int maxErrorCount, T request) throws SQLException {
        FleetEngineResponse<R> response = null;
        for (int errorCount = 0; errorCount < maxErrorCount; errorCount++) {
            response = request.execute();
            FleetEngineResponse.Status status = response.getStatus();
            if (status.equals(FleetEngineResponse.Status.SUCCESS)) {
                return response;
            }

            if (status.equals(FleetEngineResponse.Status.FAIL_DATABASE_NOT_CONFIGURED) ||
                    status.equals(FleetEngineResponse.Status.FAIL_DATABASE_NOT_REGISTERED) ||
                    status.equals(FleetEngineResponse.Status.FAIL_INCORRECT_ACTION_ID)) {
                // Retry execution for above errors
                continue;
            }

            else {
                // return for all other errors
                return response;
            }
        }
        return response;
    }
}
