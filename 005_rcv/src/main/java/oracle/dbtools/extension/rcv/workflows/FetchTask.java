/*
 * Pulls one task from the command engine for a database already onboarded to Recovery Service,
 * runs it, and reports the outcome back. run may first refresh the ZRCV configuration.
 * getTaskInfoWithRetry then opens an engine connection and calls init, nextAction and getTask in
 * that order, each step feeding its id to the next. agentId and actionId are kept in fields so
 * that run can later hand them to reportTaskResult over a second, fresh engine connection. On
 * scheduled runs against RAC, isApplicable lets only one node per schedule slot go ahead.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse;
import oracle.dbtools.extension.rcv.models.commandengine.GetActionRequest;
import oracle.dbtools.extension.rcv.models.commandengine.InitRequest;
import oracle.dbtools.extension.rcv.models.commandengine.NextActionRequest;
import oracle.dbtools.extension.rcv.models.commandengine.UpdateActionStatusRequest;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseInstanceInfo;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJob;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJobs;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.models.task.RMANTask;
import oracle.dbtools.extension.rcv.models.task.TaskInfo;
import oracle.dbtools.extension.rcv.models.task.TaskResult;
import oracle.dbtools.extension.rcv.models.task.TaskType;
import oracle.dbtools.extension.rcv.utils.BackupManager;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.ConfigureRMANStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateZRCVConfig;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.scheduler.SchedulerFile;

/**
 * Fetches a task from FENG and executes it
 */
public class FetchTask extends ProtectedDatabaseWorkflow<Void> {
    // Options

    // Whether we will perform an update zrcv config.
    private boolean fetchLatestConfig = true;

    /**
     * Connection supplied at construction. It is used to list the RAC instances in isApplicable
     * and to configure RMAN when handleTaskFailed reacts to a DB_NOT_CONFIGURED task.
     */
    private Connection conn;
    /**
     * Set by each attempt in getTaskInfoWithRetry from init. run reads it afterwards to report the
     * task result.
     */
    private int agentId;
    /**
     * Set by each attempt in getTaskInfoWithRetry from nextAction. It identifies the action whose
     * status reportTaskResult updates.
     */
    private int actionId;

    /**
     * Closed by handleFailure when non-null. The engine connections opened in run and
     * getTaskInfoWithRetry are separate local variables, closed by their try-with-resources
     * blocks.
     */
    private Connection fleetEngineConn;
    /**
     * Filled in by Builder.build from the metadata cache. It is sent to init and compared with the
     * node chosen for the slot in isApplicable.
     */
    private int instanceId;

    /**
     * When true on a RAC database, isApplicable applies the per-slot node selection instead of
     * always returning true.
     */
    private boolean scheduled;

    /**
     * Passed through executeTask to RMANTask.runInBackground.
     */
    private boolean runInBackground;

    /**
     * Stays null unless the fetched task is of type RMAN.
     */
    private Integer taskId;
    private Database database;
    private WorkflowLogger logger;

    /**
     * Use {@link FetchTask.Builder}
     *
     * @param conn Database connection
     */
    private FetchTask(Connection conn, ScriptRunnerContext ctx) {
        // The logger and database are captured once here. The instance methods isApplicable and
        // handleTaskFailed read these fields rather than calling the getters again.
        super(RCVCommand.SubCommand.FETCH_TASK, conn, ctx);
        this.conn = conn;
        this.logger = getLogger();
        this.database = getDatabase();
    }

    /**
     * Each builder wraps a single FetchTask that its setters mutate in place. build returns that
     * same instance, so repeated build calls hand back one shared object.
     */
    public static class Builder extends Workflow.Builder<FetchTask.Builder> {
        private FetchTask fetchTask;

        /**
         * Builder for a parsed command. Its SCHEDULED flag is applied in build and overrides any
         * earlier call to scheduled(...).
         */
        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.fetchTask = new FetchTask(conn, context);
        }

        /**
         * Builder without a parsed command. Here scheduled comes only from scheduled(...) and
         * defaults to false.
         */
        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            this.fetchTask = new FetchTask(conn, context);
        }

        /**
         * Whether we should fetch the latest ZRCV configuration before fetching a
         * task. The configuration may have changed since the client last received it,
         * and an outdated configuration can break the client.
         *
         * @param fetchLatestConfig
         *            whether to update the ZRCV configuration first
         * @return {FetchTask.Builder}
         */
        public FetchTask.Builder fetchLatestConfig(boolean fetchLatestConfig) {
            this.fetchTask.fetchLatestConfig = fetchLatestConfig;
            return this;
        }

        public FetchTask.Builder scheduled(boolean scheduled) {
            this.fetchTask.scheduled = scheduled;
            return this;
        }

        public FetchTask.Builder runInBackground(boolean runInBackground) {
            this.fetchTask.runInBackground = runInBackground;
            return this;
        }

        @Override
        public FetchTask build() {
            // The command-line flag wins over the fluent setter because it is applied last. It is
            // read only when a ParsedCommand exists.
            ParsedCommand command = this.getParsedCommand();
            if (command != null) {
                this.fetchTask.scheduled = command.isFlagSet(RCVOptions.Options.SCHEDULED);
            }
            // The instance id is resolved at build time, so it reflects the node the builder's
            // connection points to.
            this.fetchTask.instanceId = fetchTask.database.getDatabaseMetadataCache().getInstanceId();
            return this.fetchTask;
        }

        @Override
        public FetchTask.Builder self() {
            return this;
        }
    }

    /**
     * Decides whether this invocation should fetch a task. Non-onboarded databases are always
     * skipped. Non-scheduled runs and single-instance databases proceed unconditionally.
     */
    @Override
    public boolean isApplicable() {
        WorkflowLogger logger = getLogger();
        if (!isProtectedDatabaseOnboarded()) {
            logger.log(Level.FINE, "Database is not onboarded to Recovery Service.");
            return false;
        }
        // On RAC, only the node chosen for the current schedule slot fetches the task
        if (scheduled && database.getDatabaseMetadataCache().isRAC()) {
            // The current slot is taken from the local wall clock, to minute precision.
            LocalTime now = LocalTime.now();
            int hour = now.getHour();
            int minute = now.getMinute();
            List<DatabaseInstanceInfo> instances = DatabaseInstanceInfo.getAllInstanceInfo(conn);
            int N = instances.size();
            logger.log(Level.FINE, "INSTANCE ID: " + instanceId);
            logger.log(Level.FINE, "HOUR: " + hour);
            logger.log(Level.FINE, "MIN: " + minute);
            logger.log(Level.FINE, "number of nodes: " + N);
            // The backup job's schedule supplies the slot length. Without a backup job entry no
            // RAC node claims the slot.
            FleetAgentJob backupJob = FleetAgentJobs.get(database.getDbUniqueName(), JobType.BACKUP);
            if (backupJob != null) {
                int[] schedule = FleetAgentJob.getSchedule(backupJob.getCurrentJob(new SchedulerFile()),
                        backupJob.getTimeUnit());
                if (schedule == null) {
                    logger.log(Level.FINE, "Failed to parse schedule");
                    return false;
                }
                // The second schedule element is the slot length, divided into the minutes elapsed
                // since midnight.
                int frequency = schedule[1];
                // The slot number modulo the node count picks an index into the instance list.
                // Example: at 14:30 with frequency 60 and 3 instances, (870 / 60) % 3 = 14 % 3 =
                // 2, so the instance at index 2 runs. Nodes agree on the choice only if they see
                // the instances in the same order.
                int i = (60 * hour + minute) / frequency % N;
                int nodeId = instances.get(i).getId();
                boolean applicable = nodeId == instanceId;
                if (!applicable) {
                    logger.log(Level.FINE, String.format("A remote node with instance ID %d will fetch a task at this"
                            + " time. Please go to the remote node to check the task log.", nodeId));
                }
                return applicable;
            }
            logger.log(Level.FINE, "Backup job is missing from the scheduler file.");
            return false;
        }
        return true;
    }

    /**
     * Fetches and runs one task. An error task type that survives the retries raises an exception,
     * and NO_ACTION_REQUIRED returns early. Failures reported by reportTaskResult also surface as
     * exceptions.
     */
    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        // Log where the workflow output is.
        logger.log(Level.INFO, "Log file: " + logger.getLogFile());

        String dbUniqueName = getDbUniqueName();

        // A failed configuration refresh is downgraded to a warning. The fetch continues with
        // whatever configuration the client already has. The sub-workflow writes to the quiet
        // logger, so its progress does not appear in the main log.
        if (fetchLatestConfig) {
            UpdateZRCVConfig wf = new UpdateZRCVConfig.Builder(getConnection(), getContext()).build();
            wf.setLogger(getQuietLogger());
            try {
                wf.run();
            } catch (Exception e) {
                logger.getLogger().log(Level.FINE, "Failed to update client with latest ZRCV config.", e);
                logger.log(Level.WARNING, "Failed to update client with latest ZRCV config."
                        + " Will attempt to fetch task with old config.");
            }
        }
        Database database = getDatabase();
        // Besides returning the task, this sets agentId and actionId, which are needed for the
        // report below.
        TaskInfo taskInfo = getTaskInfoWithRetry();
        TaskType taskType = taskInfo.getType();
        // After the retries, an error type means recovery did not help, so the run aborts here
        // without executing anything.
        if (taskType.isError()) {
            throw Result.taskRetrievalException(taskType);
        }
        if (taskType.equals(TaskType.NO_ACTION_REQUIRED)) {
            logger.log(Level.INFO, "Command Engine did not return a backup task. No work required.");
            return null;
        }
        if (taskType.equals(TaskType.RMAN)) {
            taskId = taskInfo.getId();
        }
        // Task types other than RMAN are not executed and come back as SKIPPED. reportTaskResult
        // then only logs.
        TaskResult taskResult = executeTask(getDatabase(), taskInfo, logger, runInBackground);
        // A new engine connection is opened because the one used for fetching was closed inside
        // getTaskInfoWithRetry.
        try (Connection fleetEngineConn = FleetEngine.getEngineConnection(database);) {
            reportTaskResult(dbUniqueName, agentId, actionId, taskResult, fleetEngineConn, logger);
        } catch (SQLException e) {
            logger.log(Level.FINE, e.getMessage());
            throw Result.fengDatabaseSqlException("Failed to either run the RMAN task or close the catalog connection."
                    + " Please see log for details.", e);
        }
        return null;
    }

    public Integer getTaskId() {
        return taskId;
    }

    /**
     * Makes at most two attempts. Each attempt opens its own engine connection and repeats the
     * whole init, nextAction, getTask sequence, so a retry also gets fresh agent and action ids.
     * Example: if attempt one returns DB_NOT_REGISTERED, the database is registered and attempt
     * two runs. If attempt two still reports an error, handleTaskFailed runs once more and the
     * error TaskInfo is returned to the caller.
     */
    public TaskInfo getTaskInfoWithRetry() {
        TaskInfo taskInfo = null;
        Database database = getDatabase();
        String dbUniqueName = getDbUniqueName();
        WorkflowLogger logger = getLogger();
        // Retry twice to fetch task
        for (int maxRetries = 2; maxRetries>0; maxRetries--) {
            // The connection is closed when each attempt ends, before the task type is examined
            // and before any recovery step runs.
            try (Connection fleetEngineConn = FleetEngine.getEngineConnection(database);) {
                agentId = init(dbUniqueName, instanceId, fleetEngineConn, logger);
                logger.log(Level.FINE, "Agent ID: " + agentId);
                actionId = nextAction(dbUniqueName, agentId, fleetEngineConn, logger);
                logger.log(Level.FINE, "Action ID: " + actionId);
                taskInfo = getTask(dbUniqueName, agentId, actionId, fleetEngineConn, logger);
            } catch (SQLException e) {
                logger.log(Level.FINE, e.getMessage());
                throw Result.fengDatabaseSqlException("Failed to either run the RMAN task or close the catalog connection."
                        + " Please see log for details.", e);
            }
            TaskType type = taskInfo.getType();
            if (!type.isError()) {
                break;
            }
            // The recovery step runs between attempts, outside the engine connection.
            handleTaskFailed(taskInfo);
        }
        return taskInfo;
    }

    /**
     * Based on the TaskType of the failed task, we take action to try to recover.
     * @param taskInfo
     */
    private void handleTaskFailed(TaskInfo taskInfo) {
        TaskType type = taskInfo.getType();
        if (type == TaskType.DB_NOT_CONFIGURED) {
            ConfigureRMANStep step = new ConfigureRMANStep(conn, logger);
            step.run();
        } else if (type == TaskType.DB_NOT_REGISTERED) {
            BackupManager backupManager = new BackupManager(database);
            backupManager.registerDatabase(logger.getLogFile(), logger.getLogger());
        }
    }

    /**
     * Run {@link InitRequest} to get the agent id.
     *
     * @param dbUniqueName name of the database
     * @param instanceId
     *            instance id of current node
     * @param fleetEngineConn
     *            command engine connection
     * @param logger
     *            logger
     * @return agent id
     */
    public static int init(String dbUniqueName, int instanceId, Connection fleetEngineConn, WorkflowLogger logger) {
        // Retry: max number of times
        int maxErrorCount = 2;
        try (InitRequest initRequest = new InitRequest.Builder(
                fleetEngineConn, dbUniqueName.toUpperCase(), instanceId, logger.getLogger()).build()) {

            // The value 2 is handed to FleetEngine.retry as its error limit.
            FleetEngineResponse<Integer> response = FleetEngine.retry(maxErrorCount, initRequest);
            FleetEngineResponse.Status status = response.getStatus();
            if (!status.equals(FleetEngineResponse.Status.SUCCESS)) {
                throw Result.ftwEngineActionException(RcvMessages.format("FTW_INIT_RESPONSE_ERROR_EXCEPTION_MSG1"
                        , response.getMessage() != null ? response.getMessage() : ""));
            }
            if (response.getData() == null) {
                throw Result.ftwEngineActionException(
                        RcvMessages.format("FTW_INIT_FAILED_GET_AGENT_ID_EXCEPTION_MSG2", response.getMessage()));
            }
            return response.getData();
        } catch (SQLException e) {
            throw Result.fengDatabaseSqlException(RcvMessages.format("FENG_INIT_CONNECTION_ERROR_MSG"), e);
        }
    }

    /**
     * Run {@link NextActionRequest} to get the next available action. Each action has a
     * action id.
     *
     * @param dbUniqueName
     *            name of the database
     * @param agentId
     *            agent id
     * @param fleetEngineConn
     *            command engine connection
     * @param logger
     *            logger
     * @return action id
     */
    public static int nextAction(String dbUniqueName, int agentId, Connection fleetEngineConn, WorkflowLogger logger) {
        // Retry: max number of times
        int maxErrorCount = 2;
        try (NextActionRequest nextActionRequest = new NextActionRequest.Builder(
                fleetEngineConn, dbUniqueName, agentId, logger.getLogger()).build();) {
            FleetEngineResponse<Integer> response = FleetEngine.retry(maxErrorCount, nextActionRequest);
            FleetEngineResponse.Status status = response.getStatus();
            if (!status.equals(FleetEngineResponse.Status.SUCCESS)) {
                throw Result.ftwEngineActionException(RcvMessages.format("FTW_INIT_FAILED_GET_ACTION_ID_EXCEPTION_MSG3",
                        response.getMessage() != null ? response.getMessage() : ""));
            }
            if (response.getData() == null) {
                throw Result.ftwEngineActionException(RcvMessages.format("FENG_NEXT_ACTION_ERROR_MSG", response.getMessage()));
            }
            return response.getData();
        } catch (SQLException e) {
            throw Result.fengDatabaseSqlException(RcvMessages.format("FENG_NEXT_ACTION_ERROR_MSG"), e);
        }
    }

    /**
     * Run {@link GetActionRequest} to get the task information.
     *
     * @param dbUniqueName
     *            name of the database
     * @param agentId
     *            agent id
     * @param actionId
     *            action id
     * @param fleetEngineConn
     *            command engine connection
     * @param logger
     *            logger
     * @return {@link TaskInfo} for the task
     */
    public static TaskInfo getTask(String dbUniqueName, int agentId, int actionId, Connection fleetEngineConn,
            WorkflowLogger logger) {
        FleetEngineResponse<TaskInfo> response = null;
        try (GetActionRequest getActionRequest = new GetActionRequest.Builder(
                fleetEngineConn, dbUniqueName, agentId, actionId, logger.getLogger()).build();) {
            response = getActionRequest.execute();
            FleetEngineResponse.Status status = response.getStatus();
            if (!status.equals(FleetEngineResponse.Status.SUCCESS)) {
                throw Result.ftwEngineActionException(RcvMessages.format("FTW_FAILED_TO_FETCH_TASK_ERROR_MSG",
                        response.getStatus() != null ? response.getStatus() : "",
                        response.getMessage() != null ? response.getMessage() : ""));
            }
        } catch (SQLException e) {
            throw Result.fengDatabaseSqlException("Failed to call get_action", e);
        }
        // Reached only on SUCCESS. The data is read after the request has been closed by the try
        // block.
        return response.getData();
    }

    /**
     * Executes a RMAN task
     *
     * @param database {@link Database}
     * @param taskInfo {@link TaskInfo}
     * @param logger {@link WorkflowLogger} for general workflow logging information. For the task
     *        specific log see the returned {@link TaskResult}.
     * @param runInBackground flag to run the task in background.
     * @return {@link TaskResult}
     */
    public static TaskResult executeTask(Database database, TaskInfo taskInfo, WorkflowLogger logger, boolean runInBackground) {
        // Execute the task.
        String taskLogDirectory = database.getFleetAgentContext().getTaskLogsDirectory();
        Path taskLogPath = Paths.get(taskLogDirectory);
        // Create task log directory
        if (!Files.exists(taskLogPath)) {
            try {
                Files.createDirectories(taskLogPath);
            } catch (IOException e) {
                Workflow.logException(e, logger.getLogger());
                throw Result.directoryCreationError(taskLogDirectory, e);
            }
        }
        String taskLog = String.join(File.separator, taskLogDirectory, "task_" + taskInfo.getId() + ".log");
        logger.info("Fetching task from Recovery Service...");
        TaskType type = taskInfo.getType();
        // Only RMAN tasks are executed. Every other type yields a SKIPPED result without running
        // anything.
        if (type.equals(TaskType.RMAN)) {
            RMANTask rmanTask = new RMANTask(taskInfo, database, taskLog, logger.getLogger()).runInBackground(runInBackground);
            logger.info(RcvMessages.format("TASK_LOG", taskLog));
            return rmanTask.run();
        }
        return new TaskResult(Status.SKIPPED);
    }

    /**
     * After completing the backup task, run {@link UpdateActionStatusRequest} to report the task
     * status to Command Engine
     *
     * @param dbUniqueName
     *            name of the database
     * @param agentId
     *            agent id
     * @param actionId
     *            action id
     * @param result
     *            {@link TaskResult} for the task
     * @param fleetEngineConn command engine connection
     * @param logger fetch task logger
     */
    public static void reportTaskResult(String dbUniqueName, int agentId, int actionId, TaskResult result
            , Connection fleetEngineConn, WorkflowLogger logger) {
        if (result.getStatus().equals(Status.SUCCESS)) {
            try (UpdateActionStatusRequest updateActionStatusRequest =
                    new UpdateActionStatusRequest.Builder(fleetEngineConn, dbUniqueName, agentId, actionId,
                    logger.getLogger()).build();) {
                FleetEngineResponse<Void> updateStatusResponse = updateActionStatusRequest.execute();
                logger.log(Level.FINE, "Notified Command Engine on task result: " + updateStatusResponse.getStatus());
            } catch (SQLException e) {
                throw Result.fengDatabaseSqlException(
                        "Failed to notify command engine that the task completed successfully.", e);
            }
        } else if (!result.getStatus().equals(Status.SKIPPED)) {
            // Extract up to 4000 bytes of the error stack from the task log
            String errorString = "";
            String taskLog = result.getTaskLog();
            if (taskLog != null) {
                try {
                    // A return value of -1 means the marker is absent. The error string then stays
                    // empty and the failure is reported without detail.
                    long errorStringIndex = Utils.findStringPosition(taskLog, "ERROR MESSAGE STACK FOLLOWS");
                    if (errorStringIndex != -1L) {
                        errorString = Utils.readBytesFromPosition(taskLog, errorStringIndex, 4000);
                        logger.log(Level.FINE, errorString);
                    }
                } catch (IOException e) {
                    // A task log that cannot be read is treated as fatal.
                    throw Result.fileReadError(taskLog, e);
                }
            }
            // The error number and excerpt are attached only on this failure path. The success
            // path sends neither.
            try (UpdateActionStatusRequest updateActionStatusRequest =
                    new UpdateActionStatusRequest.Builder(fleetEngineConn, dbUniqueName, agentId, actionId,
                    logger.getLogger()).errorNum(UpdateActionStatusRequest.Status.AGENT_FAIL.getValue())
                            .errorString(errorString).build();) {
                FleetEngineResponse<Void> updateStatusResponse = updateActionStatusRequest.execute();
                logger.log(Level.FINE, "Notified Command Engine on failed task: " + updateStatusResponse.getStatus());
            } catch (SQLException e) {
                throw Result.fengDatabaseSqlException("Failed to notify command engine on failed task.", e);
            }
            // Thrown after the report, so that the command engine already holds the failure before
            // the workflow aborts.
            throw new FleetAgentException(ErrorCode.FTW_ENGINE_ACTION_ERROR,
                    "Failed to run task.");
        } else {
            logger.log(Level.INFO, "Command Engine did not return a backup task. No work required.");
        }
    }

    /**
     * Closes the connection field when one is set. A close error is only logged at FINE and is not
     * rethrown, so it cannot hide the original failure.
     */
    @Override
    public void handleFailure() {
        if (fleetEngineConn != null) {
            WorkflowLogger logger = getLogger();
            try {
                logger.log(Level.FINE, "closing Command Engine connection");
                fleetEngineConn.close();
                logger.log(Level.FINE, "closed Command Engine connection");
            } catch (SQLException e) {
                logger.log(Level.FINE, "Failed to close command engine connection: " + e.getMessage());
            }
        }
    }
}
