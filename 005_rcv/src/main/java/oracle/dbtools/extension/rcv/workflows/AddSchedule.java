/*
 * Schedules a recurring job for a database, or for the host when the job type is CONFIGURE_HOST,
 * in the local scheduler file and then on the remote nodes. The builder fills in the interval,
 * start time, add flag and local-only flag from a parsed command or from its setters, then
 * resolves the FleetAgentJob. run() registers the sysbackup user when a database is involved,
 * writes the job and makes sure the SQLcl daemon is running. It then replays the resulting
 * schedule on each remote node over SSH. In add mode an existing schedule is kept untouched, while
 * configure replaces it when the desired values differ.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Stream;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVGrammar;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RCVVerbs;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJob;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJobs;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.models.jobs.TimeUnit;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.scheduler.SchedulerFile;
import oracle.dbtools.raptor.scheduler.exceptions.InvalidJobException;
import oracle.dbtools.raptor.scheduler.job.Job;

public class AddSchedule extends ProtectedDatabaseWorkflow<FleetAgentJob> {
    /**
     * Kept false here; initializeDatabaseJob itself throws when a non-host job has no connection.
     */
    public static boolean REQUIRES_CONNECTION = false;

    /**
     * True for the ADD verb: an already scheduled job is then returned unchanged instead of being
     * rescheduled.
     */
    private boolean add = false;
    /**
     * Null means not requested; createJob treats interval and start time independently, so either
     * may be null while the other is set.
     */
    private Integer desiredInterval = null;
    private Integer desiredStartTime = null;
    private JobType jobType;
    private FleetAgentJob fleetAgentJob;
    private String connectionName;
    /**
     * When true nothing is sent to remote nodes; build also forces it on when the job itself is
     * local only.
     */
    private boolean localOnly;
    /**
     * Filled lazily by getSshConnections and left empty when localOnly is set, which run relies on
     * before doing any remote work.
     */
    private List<SshHelper> sshConnections = new ArrayList<>();
    private Database database;
    private SchedulerFile schedulerFile;
    private WorkflowLogger logger;

    private AddSchedule(RCVCommand.SubCommand subCommand, Connection conn, ScriptRunnerContext ctx) {
        super(subCommand, conn, ctx);
    }

    private AddSchedule(RCVCommand.SubCommand subCommand, ScriptRunnerContext ctx) {
        super(subCommand, (String) null, ctx);
    }

    /**
     * Setters write straight into the AddSchedule under construction, and build must run to
     * resolve the job. A parsed command overrides the interval and start-time setters only when
     * those options are present, but job type, add and local flags are always taken from the
     * command.
     */
    public static class Builder extends Workflow.Builder<Builder> {
        private final AddSchedule addSchedule;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            addSchedule = createAddSchedule(getSubCommand(command), conn, context);
        }

        /**
         * Used without a parsed command; add stays false unless add(true) is called, so an
         * existing schedule is reconfigured rather than kept.
         */
        public Builder(Connection conn, ScriptRunnerContext context, JobType jobType) {
            super(conn, context);
            addSchedule = createAddSchedule(RCVCommand.SubCommand.ADD_SCHEDULE, conn, context);
            addSchedule.jobType = jobType;
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            addSchedule = createAddSchedule(RCVCommand.SubCommand.ADD_SCHEDULE, conn, context);
            addSchedule.jobType = JobType.BACKUP;
        }

        /**
         * Token 1 holds the verb, so CONFIGURE maps to CONFIGURE_SCHEDULE and any other verb, ADD
         * included, to ADD_SCHEDULE.
         */
        private static RCVCommand.SubCommand getSubCommand(ParsedCommand command) {
            if (((Token) command.getTokens().get(1)).getValue()
                    .equalsIgnoreCase(RCVVerbs.CONFIGURE.name())) {
                return RCVCommand.SubCommand.CONFIGURE_SCHEDULE;
            }
            return RCVCommand.SubCommand.ADD_SCHEDULE;
        }

        /**
         * A null connection selects the constructor that passes a null database unique name
         * instead of a connection.
         */
        private static AddSchedule createAddSchedule(RCVCommand.SubCommand subCommand, Connection conn,
                ScriptRunnerContext context) {
            if (conn == null) {
                return new AddSchedule(subCommand, context);
            } else {
                return new AddSchedule(subCommand, conn, context);
            }
        }

        public Builder desiredInterval(int desiredInterval) {
            addSchedule.desiredInterval = desiredInterval;
            return this;
        }

        public Builder localOnly(boolean localOnly) {
            addSchedule.localOnly = localOnly;
            return this;
        }

        public Builder add(boolean add) {
            addSchedule.add = add;
            return this;
        }

        public Builder startTime(int startTime) {
            addSchedule.desiredStartTime = startTime;
            return this;
        }

        @Override
        public AddSchedule build() {
            ParsedCommand command = getParsedCommand();

            if (command != null) {
                addSchedule.applyCommandOptions(command);
            }

            // Order matters: the job must be resolved before applyDefaultLocalOnly can consult its
            // local-only setting.
            addSchedule.initializeJob();
            addSchedule.applyDefaultLocalOnly();

            return addSchedule;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * A JOB_TYPE value must match a JobType constant name exactly, because valueOf is
     * case-sensitive and throws IllegalArgumentException otherwise; lower-case backup would not
     * match BACKUP.
     */
    private void applyCommandOptions(ParsedCommand command) {
        String requestedJobType = (String) command.getOptionValue(RCVOptions.Options.JOB_TYPE);
        this.jobType = requestedJobType == null
                ? JobType.BACKUP
                : JobType.valueOf(requestedJobType);
        if (command.getOptionValue(RCVOptions.Options.INTERVAL) != null) {
            this.desiredInterval = (Integer) command.getOptionValue(RCVOptions.Options.INTERVAL);
        }

        if (command.getOptionValue(RCVOptions.Options.START) != null) {
            this.desiredStartTime = (Integer) command.getOptionValue(RCVOptions.Options.START);
        }

        // Recomputed from the verb, so an earlier add() builder call is overridden whenever a
        // parsed command is present.
        this.add = ((Token) command.getTokens().get(1)).getValue().equalsIgnoreCase(RCVVerbs.ADD.name());

        this.localOnly = command.isFlagSet(RCVOptions.Options.LOCAL);
    }

    private void initializeJob() {
        // Covers a null type passed to the JobType builder constructor.
        if (this.jobType == null) {
            this.jobType = JobType.BACKUP;
        }

        // Host configuration needs no database, so it skips the connection check entirely.
        if (this.jobType == JobType.CONFIGURE_HOST) {
            initializeConfigureHostJob();
            return;
        }

        initializeDatabaseJob();
    }

    /**
     * Throws when no connection is available; otherwise caches the database, the job looked up by
     * its unique name and type, and the named connection later used for remote commands.
     */
    private void initializeDatabaseJob() {
        if (getConnection() == null) {
            throw Result.missingOptionException(RcvMessages.format("NULL_CONNECTION"));
        }
        this.database = getDatabase();
        this.fleetAgentJob = FleetAgentJobs.get(database.getDbUniqueName(), this.jobType);
        this.connectionName = database.getFleetAgentContext().getConnectionName();
    }

    private void initializeConfigureHostJob() {
        // Host configuration is refused unless the process runs as root.
        if (!Utils.isRootUser()) {
            throw new FleetAgentException(ErrorCode.MUST_RUN_AS_ROOT,
                    RcvMessages.format("MUST_RUN_AS_ROOT"));
        }

        // Looked up with a null database name because this job is not tied to a database.
        this.fleetAgentJob = FleetAgentJobs.get(null, this.jobType);
    }

    /**
     * Only ever turns local-only on, never off: an explicit LOCAL flag or a job marked local-only
     * each suffices.
     */
    private void applyDefaultLocalOnly() {
        if (fleetAgentJob != null) {
            localOnly = localOnly
                    || fleetAgentJob.isLocalOnly();
        }
    }


    /**
     * Host jobs lock in the agent base directory, database jobs in that database's locks
     * directory. Add and configure share the CONFIGURE_SCHEDULE lock name, so they exclude each
     * other for one database.
     */
    @Override
    public String getLockFileName() {
        if (jobType == JobType.CONFIGURE_HOST) {
            return String.join(File.separator, RCVCommandBase.getAgentBaseDirectory(),
                    RCVCommand.SubCommand.CONFIGURE_HOST + ".lock");
        }
        return String.join(File.separator, FleetAgentContext.get(getDbUniqueName()).getLocksDirectory(),
                RCVCommand.SubCommand.CONFIGURE_SCHEDULE + ".lock");
    }

    @Override
    public boolean isApplicable() {
        // Host configuration bypasses the protected-database applicability check.
        if (this.jobType == JobType.CONFIGURE_HOST) {
            return true;
        }
        return super.isApplicable();
    }

    /**
     * A non-empty cached list is returned as is, but an empty one is rebuilt on each call. Without
     * a database, one connection is opened per remote host name. With a database, the list comes
     * from its metadata cache and replaces the field.
     */
    private List<SshHelper> getSshConnections() {
        if (sshConnections != null && !sshConnections.isEmpty()) {
            return sshConnections;
        }

        if (this.database == null) {
            ArrayList<String> remoteHostNames = Utils.getRemoteHosts();
            for (String node : remoteHostNames) {
                sshConnections.add(RCVContext.getSshConnection(node, getLogger().getLogger()));
            }
        } else {
            sshConnections = database.getDatabaseMetadataCache()
                    .getSshConnections(getLogger().getLogger());
        }

        return sshConnections;
    }

    @Override
    public FleetAgentJob run() {
        // Kept in a field because createJob, runOnRemoteNodes and startSchedulerDaemon all log
        // through it.
        logger = getLogger();
        logger.log(Level.INFO, "Log file: " + logger.getLogFile());
        // Called only to fill sshConnections; with localOnly the list stays empty and the remote
        // step below is skipped.
        if (!this.localOnly) {
            this.getSshConnections();
        }

        String jobName = fleetAgentJob.getJobName();
        // A desired interval set by an option or the builder wins; only when neither interval nor
        // start time is set does it fall back to the job's default.
        if (desiredInterval == null && desiredStartTime == null) {
            desiredInterval = fleetAgentJob.getDefaultInterval();
        }

        // Database jobs first make sure the sysbackup user exists, before any job is written or
        // propagated.
        if (jobType != JobType.CONFIGURE_HOST) {
            AddSysbackupUser addSysbackupUser = new AddSysbackupUser.Builder(
                    getConnection(),
                    getContext()).build();
            addSysbackupUser.setLogger(getQuietLogger());
            addSysbackupUser.run();
        }

        // The same SchedulerFile is used both to find the current job and to add the result.
        schedulerFile = new SchedulerFile();
        Job job = createJob(schedulerFile);
        try {
            // An IOException becomes a scheduler file error and an InvalidJobException a syntax
            // error, both naming the job.
            schedulerFile.addJob(job);
        } catch (IOException e) {
            logException(e);
            throw Result.schedulerFileError(RcvMessages.format(
                    "SCHEDULER_FILE_ADD_JOB_ERROR_MSG", jobName));
        } catch (InvalidJobException e) {
            logException(e);
            throw Result.schedulerJobSyntaxError(jobName);
        }

        // The job is already written when the daemon fails to start; run then throws and remote
        // nodes are never touched.
        if (!startSchedulerDaemon()) {
            throw Result.sbjStartSchedulerError();
        }

        // Database jobs also copy the sysbackup named connection to the remote nodes before
        // scheduling there.
        if (!this.localOnly && !this.sshConnections.isEmpty()) {
            if (jobType != JobType.CONFIGURE_HOST) {
                NamedConnectionsManager.propagateSysbackupNamedConnectionToRemoteNodes(getDbUniqueName(), this.sshConnections);
            }
            runOnRemoteNodes(job, fleetAgentJob.getTimeUnit());
        }

        return fleetAgentJob;
    }

    /**
     * Returns the existing job when adding or when nothing would change, otherwise a new one.
     * Example in configure mode: with an existing job at start 2 and interval 24, a requested
     * start of 5 alone keeps interval 24 and yields a new job (5, 24). A requested start of 2
     * alone returns the existing job.
     */
    private Job createJob(SchedulerFile schedulerFile) {
        Job job = fleetAgentJob.getCurrentJob(schedulerFile);
        Integer currentStartTime = null, currentInterval = null;

        if (job != null) {
            int[] currentSchedule = FleetAgentJob.getSchedule(job, fleetAgentJob.getTimeUnit());

            // An existing job whose schedule cannot be read in this time unit is replaced, using
            // the default interval when none was requested.
            if (currentSchedule == null) {
                return fleetAgentJob.createJob(desiredStartTime,
                        desiredInterval != null ? desiredInterval : fleetAgentJob.getDefaultInterval());
            }

            currentStartTime = currentSchedule[0];
            currentInterval = currentSchedule[1];

            // In add mode any readable existing schedule wins, even when the requested values
            // differ.
            if (add) {
                logger.log(Level.FINE, "Job is already scheduled. Please run " + RCVGrammar.Base.RCV + " "
                        + RCVCommand.SubCommand.CONFIGURE_SCHEDULE
                        + " if you want to change the existing job interval.");
                return job;
            }
        }

        // Both values requested: the existing job is kept only if both match.
        if (desiredStartTime != null && desiredInterval != null) {
            if (job != null && desiredInterval.equals(currentInterval) && desiredStartTime.equals(currentStartTime)) {
                return job;
            }
        } else if (desiredStartTime != null) {
            if (job != null && desiredStartTime.equals(currentStartTime)) {
                return job;
            }
            // Only a start time requested: the current interval, or the default when there is no
            // job, is carried into the new job.
            desiredInterval = currentInterval != null ? currentInterval : fleetAgentJob.getDefaultInterval();
        } else if (desiredInterval != null) {
            if (job != null && desiredInterval.equals(currentInterval)) {
                return job;
            }
        }

        // With neither value set this would pass two nulls; run avoids that by filling in the
        // default interval first.
        return fleetAgentJob.createJob(desiredStartTime, desiredInterval);
    }

    /**
     * Reads start and interval back from the job actually added, so remote nodes get the effective
     * schedule even when an existing job was kept. The command carries LOCAL so each remote node
     * schedules only itself, and an unreadable schedule skips the remote step.
     */
    private void runOnRemoteNodes(Job job, TimeUnit timeUnit) {
        int[] schedule = FleetAgentJob.getSchedule(job, timeUnit);
        if (!localOnly && schedule != null) {
            RCVCommand rcvCommand = new RCVCommand(RCVCommand.SubCommand.CONFIGURE_SCHEDULE).addFlag(RCVOptions.Options.LOCAL)
                    .addOption(RCVOptions.Options.INTERVAL, String.valueOf(schedule[1]))
                    .addOption(RCVOptions.Options.START, String.valueOf(schedule[0]))
                    .addOption(RCVOptions.Options.JOB_TYPE, String.valueOf(jobType));

            String scriptPath = getRemoteCommandScriptPath("schedule_backup.sql");
            try {
                // Nodes are handled in order and the first failure throws, leaving later nodes
                // unscheduled; the finally block still removes the temporary script path.
                for (SshHelper sshConnection : sshConnections) {
                    String remoteHost = sshConnection.getHost();
                    logger.log(Level.FINE, String.format("running %s on remote host %s", rcvCommand.toString(), remoteHost));
                    SystemCommand.ExecutionResult scheduleBackupResult = null;
                    // Host jobs run without a named connection; database jobs use the connection
                    // name resolved at build time.
                    if (jobType == JobType.CONFIGURE_HOST) {
                        scheduleBackupResult = sshConnection.executeRcvCommand(rcvCommand);
                    } else {
                        scheduleBackupResult = sshConnection.executeRcvCommand(connectionName, rcvCommand);
                    }
                    int rc = scheduleBackupResult.getReturnCode();
                    String scheduleBackupResultOutput = scheduleBackupResult.getOutput();
                    logger.log(Level.FINE, scheduleBackupResultOutput);
                    // A zero return code is not enough: output containing fail in any letter case
                    // also counts as a failure.
                    if (rc != 0 || scheduleBackupResultOutput.toLowerCase().contains("fail")) {
                        throw Result.wfRemoteCommandError(
                                RcvMessages.format("SBJ_FAILED_SCHEDULE_TASK_ERROR_MSG", remoteHost));
                    }
                    logger.log(Level.FINE, "Successfully scheduled task on remote host " + remoteHost);
                }
            } finally {
                cleanupRemoteCommandScript(scriptPath);
            }
        }
    }

    /**
     * Deletes the script, then its per-process directory only if nothing else remains in it. IO
     * errors are logged at FINE and swallowed so cleanup never hides the outcome of the remote
     * step.
     */
    private void cleanupRemoteCommandScript(String scriptPath) {
        Path script = Paths.get(scriptPath);
        try {
            Files.deleteIfExists(script);
            Path parent = script.getParent();
            if (parent != null && Files.isDirectory(parent) && isDirectoryEmpty(parent)) {
                Files.deleteIfExists(parent);
            }
        } catch (IOException e) {
            logger.getLogger().log(Level.FINE, "Failed to cleanup temporary script " + scriptPath, e);
        }
    }

    /**
     * Reads at most the first entry, and try-with-resources closes the listing stream.
     */
    private boolean isDirectoryEmpty(Path directory) throws IOException {
        try (Stream<Path> entries = Files.list(directory)) {
            return !entries.findFirst().isPresent();
        }
    }

    /**
     * Builds tmpdir/rcv/<pid>/scriptName, so concurrent processes get separate directories.
     */
    private String getRemoteCommandScriptPath(String scriptName) {
        String tmpDir = System.getProperty("java.io.tmpdir");
        Path scriptPath = Paths.get(tmpDir, "rcv", String.valueOf(ProcessHandle.current().pid()),
                scriptName);
        return scriptPath.toString();
    }

    /**
     * Returns true when the daemon is running or could be started. False means the start failed
     * for another reason, which run turns into an error.
     */
    private boolean startSchedulerDaemon() {
        // SQL_HOME wins; otherwise the database's Oracle home is used to locate bin/sql.
        String sqlclHome = System.getenv("SQL_HOME");
        if (sqlclHome == null) {
            sqlclHome = DatabaseConfig.getOracleHome(getDbUniqueName());
        }

        String sqlPath = String.join(File.separator, sqlclHome, "bin", "sql");
        List<String> daemonStatusArgs = List.of(sqlPath, "-daemon", "status");
        List<String> daemonStartArgs = List.of(sqlPath, "-daemon", "start");

        SystemCommand.ExecutionResult statusResult = new SystemCommand().logger(logger.getLogger())
                .run(daemonStatusArgs);
        logger.log(Level.FINE, statusResult.getOutput());
        // Both a zero return code and the running message are required to skip the start attempt.
        if (statusResult.getReturnCode() == 0
                && statusResult.getOutput().toLowerCase().contains("daemon is running")) {
            return true;
        }

        SystemCommand sqlDaemonCommand = new SystemCommand().logger(logger.getLogger());

        SystemCommand.ExecutionResult startResult = sqlDaemonCommand.run(daemonStartArgs);
        logger.log(Level.FINE, startResult.getOutput());
        if (startResult.getReturnCode() == 0) {
            return true;
        }

        // After a failed start, a status return code of -1 throws instead of returning false.
        if (statusResult.getReturnCode() == -1) {
            throw Result.commandExecException("Failed to start SQLCL daemon process.");
        }

        // Another process may have started the daemon between the status and start calls, which
        // counts as success.
        if (startResult.getOutput().toLowerCase().contains("daemon is already running")) {
            return true;
        }
        // Other start failures are logged at INFO, above the FINE level used for the earlier
        // output.
        logger.log(Level.INFO, startResult.getOutput());

        return false;
    }
}
