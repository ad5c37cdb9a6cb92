/*
 * Removes scheduled jobs of the requested job types from the local scheduler file and, unless
 * running local-only, repeats the removal on each remote node over SSH. The Builder picks the
 * mode: if the job types include CONFIGURE_HOST it runs in host mode, which needs root and no
 * database; otherwise it needs a database from a connection. run() calls initState() to gather the
 * connection name and SSH sessions, then, outside host mode, propagateConnection() sets up a
 * sysbackup named connection on the remote nodes. Finally removeJobs() edits the local scheduler
 * file and sends a local-only REMOVE_SCHEDULE to each node.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJob;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJobs;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.scheduler.SchedulerFile;

public class RemoveSchedule extends ProtectedDatabaseWorkflow<Void> {
    /**
     * False because host mode is built and run without a database connection.
     */
    public static boolean REQUIRES_CONNECTION = false;

    // Parameters
    private boolean localOnly;
    private String connectionName;
    private List<SshHelper> sshConnections = new ArrayList<>();
    private List<JobType> jobTypes;
    private Database database;
    private WorkflowLogger logger;
    /**
     * Set only in build(), and chosen once for the whole run: it decides the branches taken in
     * initState, run, getLockFileName and removeJobs.
     */
    private boolean isConfigureHost = false;

    /**
     * The database is looked up only when a connection exists. Without one, build() refuses the
     * non-CONFIGURE_HOST path, because initState reads this.database.
     */
    private RemoveSchedule(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.REMOVE_SCHEDULE, conn, ctx);
        if (conn != null) {
            this.database = getDatabase();
        }
    }

    /**
     * The null is cast to String to pick that superclass constructor; database stays null, so
     * build() accepts this instance only in host mode.
     */
    private RemoveSchedule(ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.REMOVE_SCHEDULE, (String) null, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private RemoveSchedule removeSchedule;

        /**
         * Uses the connection-less constructor when conn is null so that getDatabase() is never
         * called without a connection.
         */
        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            if (conn == null) {
                this.removeSchedule = new RemoveSchedule(context);
            }
            else {
                this.removeSchedule = new RemoveSchedule(conn, context);
            }
        }

        public Builder (Connection conn, ScriptRunnerContext context, List<JobType> jobTypes) {
            super(conn, context);
            if (conn == null) {
                this.removeSchedule = new RemoveSchedule(context);
            }
            else {
                this.removeSchedule = new RemoveSchedule(conn, context);
            }
            // build() overwrites this list, and localOnly, only when a parsed command is present.
            this.removeSchedule.jobTypes = jobTypes;
        }

        public Builder localOnly() {
            this.removeSchedule.localOnly = true;
            return this;
        }

        @Override
        public RemoveSchedule build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                this.removeSchedule.jobTypes = (List<JobType>) command.getOptionValue(RCVOptions.Options.JOB_TYPE);
                this.removeSchedule.localOnly = command.isFlagSet(RCVOptions.Options.LOCAL);
            }

            // A single CONFIGURE_HOST anywhere in the list switches every job in the run to host
            // mode. For example, job types [CONFIGURE_HOST] with a null connection pass if the
            // user is root, while a non-CONFIGURE_HOST list with a null connection fails with
            // NULL_CONNECTION.
            if (this.removeSchedule.jobTypes != null && this.removeSchedule.jobTypes.contains(JobType.CONFIGURE_HOST)) {
                this.removeSchedule.isConfigureHost = true;
                if (!Utils.isRootUser()) {
                    throw new FleetAgentException(ErrorCode.MUST_RUN_AS_ROOT, RcvMessages.format("MUST_RUN_AS_ROOT"));
                }
            }
            else if (this.removeSchedule.database == null) {
                throw Result.missingOptionException(RcvMessages.format("NULL_CONNECTION"));
            }

            return this.removeSchedule;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public void initState() {
        // Database mode reads the connection name and the cluster's SSH sessions from the
        // database's cached metadata. Host mode opens one SSH session per host from
        // Utils.getRemoteHosts(). In both modes localOnly leaves sshConnections empty.
        if (!this.isConfigureHost) {
            this.connectionName = this.database.getFleetAgentContext().getConnectionName();
            if (!this.localOnly) {
                this.sshConnections = this.database.getDatabaseMetadataCache().getSshConnections(getLogger().getLogger());
            }
        }
        else {
            if (!this.localOnly) {
                ArrayList<String> remoteHostNames = Utils.getRemoteHosts();
                for (String node : remoteHostNames) {
                    this.sshConnections.add(RCVContext.getSshConnection(node, getLogger().getLogger()));
                }
            }
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());
        // Must run first: propagateConnection and removeJobs read sshConnections and
        // connectionName, which are filled here.
        initState();

        // If we are removing jobs that aren't CONFIGURE_HOST related we need to propagate the connection first
        if (!this.isConfigureHost) {
            propagateConnection();
        }
        removeJobs();
        return null;
    }

    public void propagateConnection() {
        // Skipped when there are no remote nodes, so a single-node database creates no sysbackup
        // user. The user is created before its named connection is pushed to every SSH node.
        if (!this.sshConnections.isEmpty() && !this.localOnly) {
            // Create db user sysbackup and add a named connection for that newly created user
            AddSysbackupUser addSysbackupUser = new AddSysbackupUser.Builder(getConnection(), getContext()).build();
            // -- Disable verbose logging --
            addSysbackupUser.setLogger(getQuietLogger());
            addSysbackupUser.run();
            NamedConnectionsManager.propagateSysbackupNamedConnectionToRemoteNodes(getDbUniqueName(), sshConnections);            
        }
    }

    @Override
    public String getLockFileName() {
        // Host mode locks under the agent base directory. Database mode locks in this database's
        // locks directory with a file named after CONFIGURE_SCHEDULE, not REMOVE_SCHEDULE.
        if (this.isConfigureHost) {
            return String.join(
                File.separator,
                RCVCommandBase.getAgentBaseDirectory(),
                RCVCommand.SubCommand.CONFIGURE_HOST + ".lock"
            );
        }
        return String.join(
                File.separator,
                FleetAgentContext.get(getDbUniqueName()).getLocksDirectory(),
                RCVCommand.SubCommand.CONFIGURE_SCHEDULE + ".lock"
        );
    }

    @Override
    public boolean isApplicable() {
        // Root may always run this; other users fall back to the superclass rule.
        if (Utils.isRootUser()) {
            return true;
        }
        return super.isApplicable();
    }

    public void removeJobs() {
        WorkflowLogger logger = getLogger();

        SchedulerFile schedulerFile;
        try {
            // A scheduler file that cannot be opened stops the workflow before any job is touched.
            schedulerFile = new SchedulerFile();
        } catch (Exception e) {
            logException(e);
            throw Result.schedulerFileError(RcvMessages.format("SCHEDULER_FILE_INIT_ERROR_MSG"));
        }

        // Job types are processed in list order. A type with no registered job is only warned
        // about. The first IOException stops the loop, so later types and all remote nodes are
        // left unchanged while earlier local removals stay done.
        for (JobType jobType : this.jobTypes) {
            FleetAgentJob fleetAgentJob = FleetAgentJobs.get(getDbUniqueName(), jobType);
            if (fleetAgentJob == null) {
                logger.log(Level.WARNING, "No FleetAgentJob registered for job type " + jobType);
                continue;
            }

            String jobName = fleetAgentJob.getJobName();
            logger.log(Level.FINE, "Removing job " + jobName);
            try {
                fleetAgentJob.removeJob(schedulerFile);
            } catch (IOException e) {
                logException(e);
                throw Result.schedulerFileError(RcvMessages.format("SCHEDULER_FILE_REMOVE_JOB_ERROR_MSG", jobName));
            }

        }
        
        // Propagate command to remote nodes
        if (!this.localOnly) {
            // The remote command carries the same job types joined by commas plus the LOCAL flag,
            // so each node removes its own jobs without fanning out again. For example, two types
            // A and B become "A,B".
            RCVCommand rcvCommand = new RCVCommand(RCVCommand.SubCommand.REMOVE_SCHEDULE)
                            .addOption(RCVOptions.Options.JOB_TYPE, jobTypes.stream().map(Enum::toString).collect(Collectors.joining(",")))
                            .addFlag(RCVOptions.Options.LOCAL);
            for (SshHelper sshConnection : this.sshConnections) {
                String remoteHost = sshConnection.getHost();
                logger.log(Level.FINE, "removing job on remote host " + remoteHost);
                SystemCommand.ExecutionResult scheduleBackupResult = null;
                // Host mode runs the command without a named connection. Database mode runs it
                // under the connection name read in initState.
                if (this.isConfigureHost) {
                    scheduleBackupResult = sshConnection.executeRcvCommand(rcvCommand);
                }
                else {
                    scheduleBackupResult = sshConnection.executeRcvCommand(this.connectionName, rcvCommand);
                }
                int rc = scheduleBackupResult.getReturnCode();
                String scheduleBackupResultOutput = scheduleBackupResult.getOutput();
                logger.log(Level.FINE, scheduleBackupResultOutput);
                // A node counts as successful only when its return code is 0 and its output,
                // lowercased, has no "fail". For example, rc 0 with the output "Job FAILED" still
                // throws. The first failing node stops the loop, so later nodes are not contacted.
                if (rc == 0 && !scheduleBackupResultOutput.toLowerCase().contains("fail")) {
                    logger.log(Level.FINE, "Successfully removed job on remote host " + remoteHost);
                }
                else {
                    throw Result.wfRemoteCommandError(RcvMessages.format("SBJ_FAILED_DISABLE_BACKUP_ERROR_MSG", remoteHost));
                }
            }
        }
    }
}
