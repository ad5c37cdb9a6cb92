package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * Builds a next-action request that is sent to the Fleet Engine Command Engine. The Fleet Agent
 * can send a next-action request to the Fleet Engine to obtain the next action that
 * the Fleet Agent is requested to perform.
 */
public class NextActionRequest extends FleetEngineRequest {

    /**
     * This is kept on the request so callers can read back which session was queried.
     */
    private int sessionId;

    /**
     * The four placeholders match the one input and three outputs bound in the constructor.
     */
    private static final String NEXT_ACTION =
            "call dbms_ra_cmd_engine.next_action(?, ?, ?, ?)";

    /**
     * Constructor for NextActionRequest.
     *
     * @param builder request builder with required and optional settings.
     */
    private NextActionRequest(NextActionRequest.Builder builder) {
        // Build the base fleet engine request.
        super(builder);

        String dbUniqueName = super.getDbUniqueName();
        sessionId = builder.sessionId;
        getLogger().log(Level.FINE, "DbUniqueName: " + dbUniqueName.toUpperCase());
        getLogger().log(Level.FINE, "sessionId     : " + builder.sessionId);

        // All binding is done when the request is built, so a bad parameter name shows up at
        // build() rather than at execute().
        try {
            // Initialize the callable statement and parameters.
            CallableStatement cs = super.getCallableStatement();
            // Parameters are bound by name, so these names must match the formal parameter names
            // of dbms_ra_cmd_engine.next_action.
            cs.setInt("SESSION_ID", builder.sessionId);
            cs.registerOutParameter("ACTION_ID_OUT", Types.INTEGER);
            cs.registerOutParameter("STATUS_CODE_OUT", Types.INTEGER);
            cs.registerOutParameter("STATUS_MESG_OUT", Types.VARCHAR);
        } catch (SQLException e) {
            throw Result.fengDatabaseSqlException(RcvMessages.format("FENG_NEXT_ACTION_ERROR_MSG"), e);
        }
    }

    /**
     * returns current session id of the Fleet Agent client and the Fleet Engine.
     *
     * @return the current session id.
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * Sends a next-action request to the Fleet Engine.
     *
     * @return the Fleet Engine's action to be taken by the Fleet Agent.
     * @throws SQLException if there is an error running the PL/SQL code.
     */
    @Override
    public FleetEngineResponse<Integer> execute() throws SQLException {
        // Each call runs the same bound statement again and asks the engine for another action.
        CallableStatement cs = super.getCallableStatement();

        // Execute the callable next action statement to get the new task.
        cs.execute();

        // Extract the next action from the PL/SQL CallableStatement.
        int actionId = cs.getInt("ACTION_ID_OUT");
        // The status code is read beside the action id; callers should check it before acting on
        // the id.
        int statusCode = cs.getInt("STATUS_CODE_OUT");
        String statusMessage = cs.getString("STATUS_MESG_OUT");

        getLogger().log(Level.FINE, "StatusCode   : " + statusCode);
        getLogger().log(Level.FINE, "ActionId     : " + actionId);
        getLogger().log(Level.FINE, "StatusMessage: " + statusMessage);

        // The action id is the payload; the status code and message travel with it.
        return new FleetEngineResponse<>(statusCode, statusMessage, actionId);
    }

    /**
     * Builder for building the required and optional parameters for the next-action request.
     */
    public static class Builder extends FleetEngineRequest.Builder<NextActionRequest.Builder> {

        // Session ID associated with the Fleet Agent and Fleet Engine communication.
        private int sessionId;

        /**
         * Create a builder for the next-action request.
         *
         * @param conn         active database connection. This connection must be open for the lifecycle of the execution.
         * @param dbUniqueName Fleet Engine's representation of the database.
         * @param sessionId    Session ID associated with the Fleet Agent and Fleet Engine communication.
         * @param logger       the logger for where any debug messages should be logged.
         */
        public Builder(Connection conn, String dbUniqueName, int sessionId, Logger logger) {
            // The next-action call text is passed to the base builder, which supplies the
            // statement bound in the constructor.
            super(conn, dbUniqueName, NEXT_ACTION, logger);
            this.sessionId = sessionId;
        }

        /**
         * Build a new NextActionRequest with the current settings.
         *
         * @return a newly built NextActionRequest with the current settings.
         */
        @Override
        public NextActionRequest build() {
            // Building binds the parameters, and may throw unchecked if a parameter name is
            // rejected.
            return new NextActionRequest(this);
        }

        /**
         * Sets the logger for where any debug messages should be logged.
         *
         * @param logger the logger for where any debug messages should be logged.
         * @return current builder.
         */
        public NextActionRequest.Builder logger(Logger logger) {
            super.setLogger(logger);
            return this;
        }

        /**
         * Returns the current builder. Helper method to allow base class to work.
         *
         * @return the current builder.
         */
        @Override
        public NextActionRequest.Builder self() {
            return this;
        }
    }
}
