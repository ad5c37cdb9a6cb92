/*
 * Fetches one action for a session from dbms_ra_cmd_engine.get_action and saves its script to
 * disk. The constructor, run by Builder.build, binds the session and action ids to the statement
 * prepared by FleetEngineRequest and registers four out parameters. execute runs the call and
 * writes the returned script CLOB, if any, to a file in the scripts directory of the database's
 * FleetAgentContext. It returns a TaskInfo with the action id, type, database and script path
 * inside a FleetEngineResponse that carries the engine's status.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.task.TaskInfo;
import oracle.dbtools.extension.rcv.models.task.TaskType;
import oracle.dbtools.extension.rcv.utils.ScriptFactory;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Workflow;

public class GetActionRequest extends FleetEngineRequest {

    private int sessionId;
    private int actionId;

    /**
     * Six placeholders: two inputs (session and action id) and four outputs (action type, script
     * CLOB, status code and message).
     */
    private static final String GET_ACTION = "call dbms_ra_cmd_engine.get_action(?, ?, ?, ?, ?, ?)";

    private GetActionRequest(GetActionRequest.Builder builder) {
        super(builder);

        String dbUniqueName = super.getDbUniqueName();
        // dbUniqueName and the logger must be non-null here, since both are used before binding.
        getLogger().log(Level.FINE, "DbUniqueName: " + dbUniqueName.toUpperCase());
        getLogger().log(Level.FINE, "sessionId     : " + builder.sessionId);
        getLogger().log(Level.FINE, "ActionId    : " + builder.actionId);
        try {
            this.sessionId = builder.sessionId;
            this.actionId = builder.actionId;
            CallableStatement cs = super.getCallableStatement();
            cs.setInt("SESSION_ID", builder.sessionId);
            cs.setInt("ACTION_ID", builder.actionId);
            cs.registerOutParameter("ACTION_TYPE_OUT", Types.INTEGER);
            cs.registerOutParameter("CONTENT_SCRIPT_OUT", Types.CLOB);
            cs.registerOutParameter("STATUS_CODE_OUT", Types.INTEGER);
            cs.registerOutParameter("STATUS_MESG_OUT", Types.VARCHAR);
        }
        catch (SQLException e) {
            throw Result.fengDatabaseSqlException(RcvMessages.format("FENG_GET_TASK_ERROR_MSG"), e);
        }
    }

    public int getSessionId() { return sessionId; }

    public int getActionId() { return actionId; }

    /**
     * The script file is written whenever a CLOB comes back, whatever the status code is.
     */
    @Override
    public FleetEngineResponse<TaskInfo> execute() throws SQLException {
        String dbUniqueName = super.getDbUniqueName();

        CallableStatement cs = super.getCallableStatement();

        cs.execute();

        int statusCode = cs.getInt("STATUS_CODE_OUT");
        String statusMessage = cs.getString("STATUS_MESG_OUT");
        int type = cs.getInt("ACTION_TYPE_OUT");
        Clob content = cs.getClob("CONTENT_SCRIPT_OUT"); // Script content

        getLogger().log(Level.FINE, "StatusCode: " + statusCode);
        getLogger().log(Level.FINE, "StatusMesg: " + statusMessage);
        getLogger().log(Level.FINE, "ActionType: " + type);

        String scriptsDirectory = FleetAgentContext.get(dbUniqueName).getScriptsDirectory();
        // Only actions whose type maps to TaskType.RMAN get the .rman extension; all others get no
        // extension.
        String ext =  TaskType.toTaskType(type).equals(TaskType.RMAN) ? ".rman" : "";
        // Example: action id 42 of RMAN type gives <scriptsDirectory>/task_42.rman, so the same id
        // always maps to the same file name.
        String scriptName = String.format("task_%d", actionId);
        String scriptPath = String.join(File.separator, scriptsDirectory, scriptName + ext);

        // Write script content into a file
        if (content != null) {
            try {
                // Skipped when the CLOB is null; the TaskInfo below still carries the path, though
                // no file is written for it here.
                ScriptFactory.generateScriptFromClob(scriptPath, content);
            } catch (IOException e) {
                // A write failure is logged through the command logger and rethrown as the
                // exception from Result.fileWriteException, which names the path.
                Workflow.logException(e, RCVCommandBase.getLogger().getLogger());
                throw Result.fileWriteException(scriptPath, e);
            } catch (SQLException e) {
                // A SQLException while reading the CLOB is rethrown as a database SQL exception
                // with a fixed message.
                throw Result.databaseSqlException("Failed to generate RMAN script", e);
            }
        }

        TaskInfo taskInfo = new TaskInfo(actionId, type, dbUniqueName, scriptPath);

        getLogger().log(Level.FINE, "ActionType: " + taskInfo.getType());

        // The raw status code goes through Status.fromInt inside the response constructor.
        return new FleetEngineResponse<>(statusCode, statusMessage, taskInfo);
    }

    public static class Builder extends FleetEngineRequest.Builder<GetActionRequest.Builder> {

        private int sessionId;
        private int actionId;

        public Builder(Connection conn,
                       String dbUniqueName,
                       int sessionId,
                       int actionId,
                       Logger logger) {
            // Initialize builder parameters
            super(conn, dbUniqueName, GET_ACTION, logger);
            this.sessionId = sessionId;
            this.actionId = actionId;
        }

        @Override
        public GetActionRequest build() {
            return new GetActionRequest(this);
        }

        /**
         * Replaces the constructor's logger; call it before build so it applies to the
         * constructor's logging.
         */
        public GetActionRequest.Builder logger(Logger logger) {
            super.setLogger(logger);
            return this;
        }

        @Override
        public GetActionRequest.Builder self() {
            return this;
        }

    }

}
