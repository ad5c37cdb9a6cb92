/*
 * Sets one named configuration value for a database session through dbms_ra_cmd_engine.configure.
 * The constructor, run by Builder.build, binds the session id, name and value to the statement
 * prepared by FleetEngineRequest and registers the status code and message out parameters. execute
 * then runs the call and wraps the returned status in a FleetEngineResponse with no data. The
 * public constants are the configuration names passed as the name argument.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.workflows.Result;

public class ConfigureRequest extends FleetEngineRequest {

    private int sessionId;
    private String name;
    private String value;

    /**
     * Five placeholders: three inputs (session id, name, value) and two outputs (status code and
     * message), all bound by name in the constructor.
     */
    private static final String CONFIGURE = "call dbms_ra_cmd_engine.configure(?, ?, ?, ?, ?)";

    // Configuration Names
    public static final String ARCHIVAL_BACKUP_INTERVAL = "archive_log_backup_interval";
    public static final String CLIENT_MAX_CHANNEL = "client_max_channels";
    public static final String COMPRESSION_ALGORITHM = "compression_algorithm";
    public static final String CREDENTIAL_ALIAS = "credential_alias";
    public static final String DB_VERSION = "db_version";
    public static final String ENCRYPTION_ALGORITHM = "encryption_algorithm";
    public static final String FLEET_AGENT_VERSION = "fleet_agent_version";
    public static final String LEVEL_ONE_BACKUP = "backup_level_one_database";
    public static final String LEVEL_ZERO_BACKUP = "backup_level_zero_database";
    public static final String LIB_RA_LOCATION = "lib_ra_location";
    public static final String NODE_COUNT = "node_count";
    public static final String OCPU_PER_NODE = "ocpu_per_node";
    public static final String PREFERRED_BACKUP_DB_UNIQUE_NAME = "preferred_backup_db_unique_name";
    public static final String PREFERRED_BACKUP_START_TIME = "preferred_backup_start_time";
    public static final String RMAN_VERSION = "rman_version";
    public static final String WALLET_LOCATION = "wallet_location";

    /**
     * Needs a non-null dbUniqueName and logger, since both are used for logging before any
     * binding.
     */
    private ConfigureRequest(ConfigureRequest.Builder builder) {
        super(builder);

        String dbUniqueName = super.getDbUniqueName();
        getLogger().log(Level.FINE, "DbUniqueName: " + dbUniqueName.toUpperCase());
        getLogger().log(Level.FINE, "SessionId     : " + builder.sessionId);
        getLogger().log(Level.FINE, "Name        : " + builder.name);
        getLogger().log(Level.FINE, "Value       : " + builder.value);

        try {
            // Binding happens once here, so each request carries a single name and value; setting
            // another value takes a new request.
            CallableStatement cs = super.getCallableStatement();
            this.sessionId = builder.sessionId;
            this.name = builder.name;
            this.value = builder.value;
            cs.setInt("SESSION_ID", builder.sessionId);
            cs.setString("CONFIG_NAME", builder.name);
            cs.setString("CONFIG_VALUE", builder.value);
            cs.registerOutParameter("STATUS_CODE_OUT", Types.INTEGER);
            cs.registerOutParameter("STATUS_MESG_OUT", Types.VARCHAR);
        }
        catch (SQLException e) {
            // Any SQLException while binding is rethrown as the exception that
            // Result.fengDatabaseSqlException returns.
            throw Result.fengDatabaseSqlException(RcvMessages.format("FENG_CONFIGURE_ERROR_MSG"), e);
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Executes the statement bound in the constructor. The status code is mapped through
     * Status.fromInt, so 300 becomes SUCCESS and an unlisted code becomes UNKNOWN_VALUE.
     * SQLExceptions from the call propagate unchanged.
     */
    @Override
    public FleetEngineResponse<Void> execute() throws SQLException {
        CallableStatement cs = super.getCallableStatement();

        cs.execute();

        int statusCode = cs.getInt("STATUS_CODE_OUT");
        String statusMessage = cs.getString("STATUS_MESG_OUT");

        getLogger().log(Level.FINE, "StatusCode: " + statusCode);
        getLogger().log(Level.FINE, "StatusMesg: " + statusMessage);

        return new FleetEngineResponse<>(statusCode, statusMessage, null);
    }

    /**
     * Collects the constructor arguments. build prepares the statement and binds the values at
     * once, so the connection must be open when build is called.
     */
    public static class Builder extends FleetEngineRequest.Builder<ConfigureRequest.Builder> {

        private int sessionId;
        private String name;
        private String value;

        public Builder(Connection conn,
                       String dbUniqueName,
                       int sessionId,
                       String name,
                       String value,
                       Logger logger) {
            // Initialize builder parameters
            super(conn, dbUniqueName, CONFIGURE, logger);
            this.sessionId = sessionId;
            this.name = name;
            this.value = value;
        }

        @Override
        public ConfigureRequest build() {
            return new ConfigureRequest(this);
        }

        /**
         * Replaces the logger given to the constructor; it must be called before build to affect
         * the constructor's logging.
         */
        public ConfigureRequest.Builder logger(Logger logger) {
            super.setLogger(logger);
            return self();
        }

        @Override
        public ConfigureRequest.Builder self() {
            return this;
        }
    }

}
