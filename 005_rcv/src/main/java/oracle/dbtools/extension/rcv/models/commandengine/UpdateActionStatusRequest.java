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
 * Action Status request that is sent to the Fleet Engine Command Engine. This request update the results of the
 * current task to the Fleet Engine.
 */
public class UpdateActionStatusRequest extends FleetEngineRequest {

    /**
     * These fields keep the values that were sent so callers can inspect them through the getters.
     */
    private int sessionId;
    private int actionId;
    private String errorString;
    private int errorNum;

    /**
     * The six placeholders match the four inputs and two outputs bound in the constructor.
     */
    private final static String ACTION_STATUS =
            "call dbms_ra_cmd_engine.action_status(?, ?, ?, ?, ?, ?)";

    /**
     * Enum representing the different status updates to send to the command engine.
     */
    public enum Status {
        /**
         * These codes are the status values the agent reports to the command engine. Codes in the
         * 500 range are failures, and 600 means the work is still in progress.
         */
        AGENT_FAIL(500),
        AGENT_FAIL_RMAN(501),
        AGENT_FAIL_DB_SHUTDOWN(502),
        AGENT_WORK_IN_PROGRESS(600),
        /**
         * This is a sentinel returned by fromInt for any code that is not listed, so fromInt never
         * returns null.
         */
        UNKNOWN_VALUE(-1);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * This is a linear scan over the constants. For example, fromInt(501) returns
         * AGENT_FAIL_RMAN and fromInt(7) returns UNKNOWN_VALUE.
         */
        public static Status fromInt(int i) {
            for (Status status : Status.values()) {
                if (status.getValue() == i) {
                    return status;
                }
            }
            return Status.UNKNOWN_VALUE;
        }
    }


    /**
     * Constructor for UpdateActionStatusRequest.
     *
     * @param builder request builder with required and optional settings.
     */
    private UpdateActionStatusRequest(UpdateActionStatusRequest.Builder builder) {
        // Build the base fleet engine request.
        super(builder);

        String dbUniqueName = super.getDbUniqueName();
        getLogger().log(Level.FINE, "DbUniqueName: " + dbUniqueName.toUpperCase());
        getLogger().log(Level.FINE, "SessionId     : " + builder.sessionId);
        getLogger().log(Level.FINE, "ActionId    : " + builder.actionId);
        getLogger().log(Level.FINE, "ErrorString : " + builder.errorString);
        getLogger().log(Level.FINE, "ErrorNum    : " + builder.errorNum);

        // The fields are copied inside the try block, but none of these assignments can throw;
        // only the statement calls can.
        try {
            errorString = builder.errorString;
            errorNum = builder.errorNum;
            actionId = builder.actionId;
            sessionId = builder.sessionId;

            // Initialize the callable statement and parameters.
            CallableStatement cs = super.getCallableStatement();
            cs.setInt("ACTION_ID", actionId);
            cs.setInt("SESSION_ID", sessionId);

            // A null error string is sent as SQL NULL with an explicit VARCHAR type, because
            // setString alone would not carry the type.
            if (errorString == null) {
                cs.setNull("ERROR_STRING", Types.VARCHAR);
            } else {
                cs.setString("ERROR_STRING", errorString);
            }

            // -1 is the builder default and means "no error number", so it is sent as SQL NULL. A
            // real error number of -1 therefore cannot be reported.
            if (errorNum == -1) {
                cs.setNull("ERROR_NUM", Types.INTEGER);
            } else {
                cs.setInt("ERROR_NUM", errorNum);
            }

            // Only status outputs are registered; this call returns no payload.
            cs.registerOutParameter("STATUS_CODE_OUT", Types.INTEGER);
            cs.registerOutParameter("STATUS_MESG_OUT", Types.VARCHAR);
        } catch (SQLException e) {
            throw Result.fengDatabaseSqlException(RcvMessages.format("FENG_UPDATE_TASK_STATUS_ERROR_MSG"), e);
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
     * returns action id for the refresh status.
     *
     * @return the action id.
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * returns any error string for the refresh status.
     *
     * @return the error string. Null if it is not set.
     */
    public String getErrorString() {
        return errorString;
    }

    /**
     * returns any error number for the refresh status.
     *
     * @return the error number. -1 if it is not set.
     */
    public int getErrorNum() {
        return errorNum;
    }

    /**
     * Sends an action status message to the Fleet Engine.
     *
     * @return the response from the Fleet Engine.
     * @throws SQLException if there is an error running the PL/SQL code.
     */
    @Override
    public FleetEngineResponse<Void> execute() throws SQLException {
        // Each call resends the same status for the same action.
        CallableStatement cs = super.getCallableStatement();

        // Execute the callable statement to update the status of the task.
        cs.execute();

        // Extract the statusCode and message from the PL/SQL CallableStatement.
        int statusCode = cs.getInt("STATUS_CODE_OUT");
        String statusMessage = cs.getString("STATUS_MESG_OUT");

        getLogger().log(Level.FINE, "StatusCode: " + statusCode);
        getLogger().log(Level.FINE, "StatusMesg: " + statusMessage);

        // The payload is null because action_status returns only a status code and message.
        return new FleetEngineResponse<>(statusCode, statusMessage, null);
    }

    /**
     * Builder for building the required and optional parameters for the action status request.
     */
    public static class Builder extends FleetEngineRequest.Builder<UpdateActionStatusRequest.Builder> {

        // Session ID associated with the Fleet Agent and Fleet Engine communication.
        private int sessionId;

        // Action ID associated with the Fleet Agent and Fleet Engine communication.
        private int actionId;

        // Custom error that can be sent to Engine for error reporting.
        private String errorString;

        // Custom error number Engine can use to report the failure.
        private int errorNum = -1;

        /**
         * Create a builder for the action status request.
         *
         * @param conn         active database connection. This connection must be open for the lifecycle of the execution.
         * @param dbUniqueName Fleet Engine's representation of the database.
         * @param sessionId    Session ID associated with the Fleet Agent and Fleet Engine communication.
         * @param actionId     Action ID associated with the Fleet Agent and Fleet Engine communication.
         * @param logger       the logger for where any debug messages should be logged.
         */
        public Builder(Connection conn, String dbUniqueName, int sessionId, int actionId, Logger logger) {
            // The action-status call text is passed to the base builder, which supplies the
            // statement bound in the constructor.
            super(conn, dbUniqueName, ACTION_STATUS, logger);
            this.sessionId = sessionId;
            this.actionId = actionId;
        }

        /**
         * Sets the error number to report failure to command engine.
         *
         * @param errorNum the error number to report failure to command engine.
         * @return current builder.
         */
        public UpdateActionStatusRequest.Builder errorNum(int errorNum) {
            this.errorNum = errorNum;
            return self();
        }

        /**
         * Sets the error string to report failure to command engine.
         *
         * @param errorString the custom error string to report failure to command engine.
         * @return current builder.
         */
        public UpdateActionStatusRequest.Builder errorString(String errorString) {
            this.errorString = errorString;
            return self();
        }

        /**
         * Sets the logger for where any debug messages should be logged.
         *
         * @param logger the logger for where any debug messages should be logged.
         * @return current builder.
         */
        public UpdateActionStatusRequest.Builder logger(Logger logger) {
            super.setLogger(logger);
            return self();
        }

        /**
         * Build a new UpdateActionStatusRequest with the current settings.
         *
         * @return a newly built UpdateActionStatusRequest with the current settings.
         */
        @Override
        public UpdateActionStatusRequest build() {
            return new UpdateActionStatusRequest(this);
        }

        /**
         * Returns the current builder. Helper method to allow base class to work.
         *
         * @return the current builder.
         */
        @Override
        public UpdateActionStatusRequest.Builder self() {
            return this;
        }

    }
}
