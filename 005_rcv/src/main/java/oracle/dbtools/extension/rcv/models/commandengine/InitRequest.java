package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * Init request that is sent to the Fleet Engine Command Engine. This request initializes the session
 * between the Fleet Agent client and the Fleet Engine.
 */
public class InitRequest extends FleetEngineRequest {

    // PL/SQL code executed on the database to init request.
    private static final String INIT =
            "call dbms_ra_cmd_engine.init(?, ?, ?, ?, ?, ?)";

    // InstanceId of the database node that executed the init request.
    private int instanceId;

    /**
     * Builds the base fleet engine request.
     *
     * @param builder request builder with required and optional settings.
     */
    private InitRequest(InitRequest.Builder builder) {
        // Build the base fleet engine request.
        super(builder);

        // The base request exposes the name; it is upper-cased both for logging and for the bound
        // parameter, so the engine always sees an upper-case name.
        String dbUniqueName = super.getDbUniqueName();
        instanceId = builder.instanceId;

        getLogger().log(Level.FINE, "DbUniqueName: " + dbUniqueName.toUpperCase());
        getLogger().log(Level.FINE, "AgentVersion: " + RCVCommandBase.AGENT_VERSION);
        getLogger().log(Level.FINE, "InstanceId  : " + instanceId);

        // Binding happens once here at build time, so execute() only runs the statement and reads
        // the outputs. A bind failure is rethrown unchecked, so build() can fail without declaring
        // SQLException.
        try {
            // Initialize the callable statement and parameters.
            CallableStatement cs = super.getCallableStatement();
            // Parameters are bound by name, so these names must match the formal parameter names
            // of dbms_ra_cmd_engine.init. Declaration order matters less than the count of six
            // placeholders.
            cs.setString("db_unique_name", dbUniqueName.toUpperCase());
            // The agent version is concatenated onto an empty string so it is sent as text
            // whatever its Java type.
            cs.setString("agent_version", "" + RCVCommandBase.AGENT_VERSION);
            cs.setInt("instance_id", instanceId);
            // Outputs must be registered before execute() runs, or reading them afterwards fails.
            cs.registerOutParameter("session_id_out", Types.INTEGER);
            cs.registerOutParameter("status_code_out", Types.INTEGER);
            cs.registerOutParameter("status_mesg_out", Types.VARCHAR);
        } catch (SQLException e) {
            throw Result.fengDatabaseSqlException(RcvMessages.format("FENG_INIT_CONNECTION_ERROR_MSG"), e);
        }
    }

    /**
     * Initializes the session between the Fleet Agent client and the Fleet Engine.
     *
     * @return the init response from the Fleet Engine.
     * @throws SQLException if there is an error running the PL/SQL code.
     */
    @Override
    public FleetEngineResponse<Integer> execute() throws SQLException {
        // The statement used here is the one bound in the constructor; execute() runs it again on
        // every call with the same inputs.
        CallableStatement cs = super.getCallableStatement();

        // Execute the callable INIT statement to initialize the session.
        cs.execute();

        // Extract the init response from the PL/SQL CallableStatement.
        int returnCode = cs.getInt("STATUS_CODE_OUT");
        // Output names are read in upper case while they were registered in lower case; the lookup
        // is expected to ignore case.
        String statusMessage = cs.getString("STATUS_MESG_OUT");
        int sessionId = cs.getInt("SESSION_ID_OUT");

        getLogger().log(Level.FINE, "StatusCode: " + returnCode);
        getLogger().log(Level.FINE, "StatusMesg: " + statusMessage);
        getLogger().log(Level.FINE, "SessionId   : " + sessionId);

        // The payload is the new session id, which later next-action and action-status requests
        // take as their sessionId.
        return new FleetEngineResponse<>(returnCode, statusMessage, sessionId);
    }

    /**
     * Builder for building the required and optional parameters for the init request.
     */
    public static class Builder extends FleetEngineRequest.Builder<InitRequest.Builder> {

        private int instanceId;

        /**
         * Create a builder for the init request.
         *
         * @param conn         active database connection. This connection must be open for the lifecycle of the execution.
         * @param dbUniqueName Fleet Engine's representation of the database.
         * @param instanceId   InstanceId of the database node that executed the init request.
         * @param logger       the logger for where any debug messages should be logged.
         */
        public Builder(Connection conn, String dbUniqueName, int instanceId, Logger logger) {
            // The builder passes the INIT call text to the base builder, which supplies the
            // statement bound in the constructor.
            super(conn, dbUniqueName, INIT, logger);
            this.instanceId = instanceId;
        }

        /**
         * Build a new InitRequest with the current settings.
         *
         * @return a newly built InitRequest with the current settings.
         */
        @Override
        public InitRequest build() {
            return new InitRequest(this);
        }

        /**
         * Sets the logger for where any debug messages should be logged.
         *
         * @param logger the logger for where any debug messages should be logged.
         * @return current builder.
         */
        public InitRequest.Builder logger(Logger logger) {
            super.setLogger(logger);
            return this;
        }

        /**
         * Returns the current builder. Helper method to allow base class to work.
         *
         * @return the current builder.
         */
        @Override
        public InitRequest.Builder self() {
            // Returning this lets the shared base builder methods chain while keeping the subclass
            // builder type.
            return this;
        }
    }
}
