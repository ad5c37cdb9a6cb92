/*
 * Takes a database out of Recovery Service protection and cleans up its local setup. The Builder
 * sets the flags, either from a parsed command or from a forced programmatic call that carries a
 * deletion schedule, and build() then creates a RecoveryClientManager from the cached endpoint.
 * run() asks the user to confirm unless force is set, then takes one of two paths. On the
 * scheduled path, jobs, VPC credentials and metadata are cleaned up only once the control plane
 * reports Deleted. On the immediate path, it disables realtime redo, deletes the database on the
 * control plane and on remote nodes, drops the backup schedule and schedules a later
 * metadata-directory removal. The remove field records consent, and most helpers check it.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.DeletionSchedule;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.models.ora.OraConfig;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.TnsnamesHelper;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class RemoveProtectedDatabase extends ProtectedDatabaseWorkflow<Void> {
    /**
     * Option value for the 72-hour deletion schedule; build() picks that schedule for any
     * DELETE_AFTER value other than RETENTION_PERIOD.
     */
    public static final String SEVENTY_TWO_hOURS = "72_hours";
    /**
     * Only this exact DELETE_AFTER value selects DeleteAfterRetentionPeriod in build(); for
     * example "72_hours" or any other string yields DeleteAfter72Hours.
     */
    public static final String RETENTION_PERIOD = "retention_period";
    private RecoveryClientManager recoveryClientManager;
    private WorkflowLogger logger;
    private boolean force;
    /**
     * Starts true in the constructor, and run() replaces it with the user's answer unless force is
     * set, so a forced run never prompts.
     */
    private boolean remove;
    private boolean localOnly;
    /**
     * Selects the path whose cleanup waits for the control plane to report the Deleted state.
     */
    private boolean scheduled;
    /**
     * Passed to waitForRemoveProtectedDatabase and decides whether the control plane deletes after
     * the retention period or after 72 hours.
     */
    private DeletionSchedule deletionSchedule;
    private ParsedCommand command;
    private Connection conn;
    private ScriptRunnerContext ctx;
    /**
     * Filled at the start of run() from the metadata cache; if it is empty, no remote node is
     * contacted.
     */
    private List<SshHelper> sshConnections = new ArrayList<>();
    private Database database;

    /**
     * Caches the superclass logger and database so the helpers can share them; remove defaults to
     * true so that forced runs proceed.
     */
    private RemoveProtectedDatabase(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.REMOVE_DATABASE, conn, ctx);
        this.logger = super.getLogger();
        this.conn = conn;
        this.ctx = ctx;
        this.database = getDatabase();
        this.remove = true;
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private RemoveProtectedDatabase removeProtectedDatabase;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.removeProtectedDatabase = new RemoveProtectedDatabase(conn, context);
        }

        /**
         * Programmatic entry: force is set so run() skips the prompt, and localOnly and scheduled
         * stay false unless the setters below are called.
         */
        public Builder(Connection conn, ScriptRunnerContext ctx, DeletionSchedule deletionSchedule) {
            super(conn, ctx);
            this.removeProtectedDatabase = new RemoveProtectedDatabase(conn, ctx);
            this.removeProtectedDatabase.force = true;
            this.removeProtectedDatabase.deletionSchedule = deletionSchedule;
        }

        public Builder localOnly(boolean localOnly) {
            this.removeProtectedDatabase.localOnly = localOnly;
            return this;
        }

        public Builder scheduled(boolean scheduled) {
            this.removeProtectedDatabase.scheduled = scheduled;
            return this;
        }

        @Override
        public RemoveProtectedDatabase build() {
            // When a parsed command is present, its flags overwrite anything set through
            // localOnly() or scheduled().
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                this.removeProtectedDatabase.localOnly = command.isFlagSet(RCVOptions.Options.LOCAL);
                this.removeProtectedDatabase.force = command.isFlagSet(RCVOptions.Options.FORCE);
                this.removeProtectedDatabase.scheduled = command.isFlagSet(RCVOptions.Options.SCHEDULED);

                String deleteAfter = (String) command.getOptionValue(RCVOptions.Options.DELETE_AFTER);
                if (deleteAfter.equals(RETENTION_PERIOD)) {
                    this.removeProtectedDatabase.deletionSchedule = DeletionSchedule.DeleteAfterRetentionPeriod;
                } else {
                    this.removeProtectedDatabase.deletionSchedule = DeletionSchedule.DeleteAfter72Hours;
                }
            }

            // The endpoint is read from the protected database cache keyed by the connection's DB
            // unique name; removeProtectedDatabase() later replaces this client, so only the
            // local-only scheduled path uses it directly.
            String dbUniqueName = RCVCommandBase.getDbUniqueName(removeProtectedDatabase.conn);
            ProtectedDatabaseCache cache = ProtectedDatabaseCache.load(dbUniqueName);
            String endpoint = cache.getEndpoint();
            removeProtectedDatabase.recoveryClientManager = new RecoveryClientManager(endpoint,
                    removeProtectedDatabase.logger.getLogger());
            return removeProtectedDatabase;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public String getLockFileName() {
        // The lock path is the locks directory joined with the REMOVE_DATABASE subcommand name
        // followed by ".lock".
        return String.join(File.separator, FleetAgentContext.get(getDbUniqueName()).getLocksDirectory(),
                RCVCommand.SubCommand.REMOVE_DATABASE + ".lock");
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.log(Level.INFO, "Log file: " + logger.getLogFile());

        // Remote nodes are loaded before any removal so the immediate path can replay the command
        // on each one.
        sshConnections = database.getDatabaseMetadataCache().getSshConnections(getLogger().getLogger());

        String dbUniqueName = getDbUniqueName();
        String id = database.getOcid();
        logger.log(Level.INFO, "Protected database to remove:");
        logger.log(Level.INFO, "\tDB Unique Name: " + dbUniqueName);
        logger.log(Level.INFO, "\tOCID:           " + id);
        // A "no" answer sets remove to false, so neither removal branch runs and the final else
        // only logs and exits.
        if (!this.force) {
            logger.log(Level.INFO, "WARNING: Removing the protected database can result in data loss.");
            this.remove = Utils.confirm("Are you sure you want to remove this protected database (yes/no)? ");
        }
        // The scheduled path runs only when the user agreed or force is set. The helpers it calls
        // also check remove themselves, except removeVpcCredentials and removeMetadataDirectory.
        if (this.scheduled && this.remove) {
            ProtectedDatabase protectedDatabase;

            // In local-only mode the control plane is not asked to delete; only its current state
            // is read to decide whether cleanup may run.
            if (!this.localOnly) {
                protectedDatabase = removeProtectedDatabase();
            } else {
                protectedDatabase = this.recoveryClientManager.getProtectedDatabase(getProtectedDatabaseOcid());
            }

            LifecycleState state = protectedDatabase.getLifecycleState();

            // Any other state, such as DeleteScheduled, leaves jobs, credentials and the metadata
            // directory untouched.
            if (state.equals(LifecycleState.Deleted)) {
                removeScheduledJobs();
                removeVpcCredentials();
                removeMetadataDirectory();
            }

        } else if (this.remove) {
            // Order: redo is disabled first, then the control-plane and remote-node removal, then
            // the backup schedule. Metadata is not deleted here; a REMOVE_METADATA_DIR job is
            // created for that instead.
            disableRealtimeRedo();
            
            if (!this.localOnly) {
                removeProtectedDatabase();
                removeProtectedDatabaseOnRemoteNodes();
            }
            
            // Only the BACKUP job is dropped here, and the other job types stay scheduled.
            RemoveSchedule removeSchedule = new RemoveSchedule.Builder(this.conn, this.ctx, List.of(JobType.BACKUP))
                    .localOnly().build();
            removeSchedule.setLogger(getQuietLogger());
            removeSchedule.run();
            createRemoveMetadataDirectoryJob();
        } else {
            logger.log(Level.INFO, "User chose to not remove the protected database. Exiting...");
        }

        return null;
    }

    /**
     * Runs the redo-disable workflow locally with a quiet logger and tells the control plane only
     * when the run is not local-only.
     */
    private void disableRealtimeRedo() {
        if (this.remove) {
            logger.log(Level.INFO, "Checking realtime redo configuration");
            DisableRealtimeRedo disableRealtimeRedo = new DisableRealtimeRedo.Builder(this.conn, this.ctx).localOnly()
                    .build();
            disableRealtimeRedo.setLogger(getQuietLogger());
            disableRealtimeRedo.run();

            if (!this.localOnly) {
                disableRealtimeRedo.notifyControlPlane();
            }
        }
    }

    /**
     * Drops all four job types that this extension schedules for the database; it is called only
     * after a confirmed Deleted state.
     */
    private void removeScheduledJobs() {
        if (this.remove) {
            logger.log(Level.INFO, "Removing scheduled jobs");
            RemoveSchedule removeSchedule = new RemoveSchedule.Builder(this.conn, this.ctx,
                    List.of(JobType.BACKUP, JobType.ROTATE_VPC_CREDS, JobType.REMOVE_METADATA_DIR, JobType.REMOVE_LOGS))
                    .localOnly().build();
            removeSchedule.setLogger(getQuietLogger());
            removeSchedule.run();
        }
    }

    /**
     * Runs only when the run is not local-only, removal was confirmed and remote nodes exist. It
     * then replays the removal on each node in list order.
     */
    private void removeProtectedDatabaseOnRemoteNodes() {
        if (!this.localOnly && this.remove && !sshConnections.isEmpty()) {
            // FORCE stops the remote node from prompting, and LOCAL stops it from repeating the
            // control-plane deletion and from fanning out again, because this method requires
            // localOnly to be false.
            RCVCommand rcvCommand = new RCVCommand(RCVCommand.SubCommand.REMOVE_DATABASE)
                    .addFlag(RCVOptions.Options.FORCE).addFlag(RCVOptions.Options.LOCAL);

            Database database = getDatabase();
            FleetAgentContext fleetAgentContext = database.getFleetAgentContext();
            String connectionName = fleetAgentContext.getConnectionName();
            String scriptPath = fleetAgentContext.getScriptsDirectory() + File.separator + "remove_database.sql";

            // The sysbackup user is added and the named connection is propagated before any remote
            // command runs, since each remote call uses that connection name.
            AddSysbackupUser addSysbackupUser = new AddSysbackupUser.Builder(getConnection(), getContext()).build();
            addSysbackupUser.setLogger(getQuietLogger());
            addSysbackupUser.run();

            NamedConnectionsManager.propagateSysbackupNamedConnectionToRemoteNodes(getDbUniqueName(), sshConnections);

            for (SshHelper remoteSsh : sshConnections) {
                String remoteHost = remoteSsh.getHost();
                SystemCommand.ExecutionResult result = remoteSsh.executeRcvCommand(connectionName, rcvCommand);
                logger.log(Level.FINE, String.format("rcv remove database on remote host %s completed with status %s",
                        remoteHost, result.getReturnCode()));
                logger.log(Level.FINE, result.getOutput());
                // The first non-zero return code throws, so the hosts after the failing one are
                // never processed.
                if (result.getReturnCode() != 0) {
                    throw Result.wfRemoteCommandError("Failed to remove protected database on remote host " + remoteHost);
                }
            }
        }
    }

    /**
     * Deletes the VPC user's aliases only when the cached wallet location differs from the default
     * wallet directory of this database. It does not check remove; its only caller runs after
     * consent.
     */
    private void removeVpcCredentials() {
        String walletLocation = this.database.getFleetAgentContext().getProtectedDatabaseCache().getWalletLocation();
        if (!walletLocation.equals(RCVCommandBase.getWalletDirectory(this.database.getDbUniqueName()))) {
            OracleWallet wallet = WalletManager.createWallet(walletLocation);
            try {
                List<String> aliases = WalletManager.getAliasesForUser(wallet,
                        this.database.getFleetAgentContext().getProtectedDatabaseCache().getVpcUserName());
                WalletManager.deleteCredentials(wallet, aliases);
            } catch (OracleSecretStoreException | IOException e) {
                // Errors here are only logged and otherwise ignored
                String error = String.format("Failed to remove VPC credentials from wallet %s: %s", walletLocation,
                        e.getMessage());
                logger.log(Level.FINE, error);
            }
        }
    }

    /**
     * Rebuilds the client from the database's own cached endpoint and reads the current lifecycle
     * state. Only the Active, Failed, Updating and Creating states trigger a delete-and-wait;
     * states that are already being deleted are just logged. It is public and does not check
     * remove.
     */
    public ProtectedDatabase removeProtectedDatabase() {
        String id = this.database.getOcid();
        logger.log(Level.INFO, "Removing protected database");

        String endpoint = database.getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
        this.recoveryClientManager = new RecoveryClientManager(endpoint, logger.getLogger());

        ProtectedDatabase protectedDatabase = this.recoveryClientManager.getProtectedDatabase(id);
        LifecycleState state = protectedDatabase.getLifecycleState();

        switch (state) {
            case Active:
            case Failed:
            case Updating:
            case Creating:
                try {
                    protectedDatabase = this.recoveryClientManager.waitForRemoveProtectedDatabase(id,
                            this.deletionSchedule);
                } catch (Exception e) {
                    logException(e);
                    throw Result.rpdRemoveProtectedDbError();
                }

                state = protectedDatabase.getLifecycleState();
                // After the wait, both Deleted and DeleteScheduled count as success; a
                // DeleteAfterRetentionPeriod schedule would typically end in DeleteScheduled.
                if (!state.equals(LifecycleState.Deleted) && !state.equals(LifecycleState.DeleteScheduled)) {
                    if (state.equals(LifecycleState.Deleting)) {
                        throw Result.rpdRemoveProtectedDbTmt();
                    } else {
                        // The reported state is upper-cased for the message; for example a
                        // "Failed" value is shown as "FAILED".
                        throw Result.rpdRemoveLifecycleError(state.getValue().toUpperCase(Locale.ROOT));
                    }
                }

                String msg = String.format("Protected database %s state is %s.", id, state.getValue());
                logger.log(Level.FINE, msg);
                break;
            case DeleteScheduled:
            case Deleting:
            case Deleted:
                // if the protected database was deleted on the control plane
                logger.log(Level.FINE, "Protected database state is already: " + state);
                break;
            // Any other state returns the fetched object unchanged, and the caller's own state
            // check decides what follows.
            default:
        }
        return protectedDatabase;
    }

    /**
     * Defers removal of the metadata directory by adding a REMOVE_METADATA_DIR job through
     * AddSchedule rather than deleting now.
     */
    public void createRemoveMetadataDirectoryJob() {
        if (this.remove) {
            logger.log(Level.INFO, "Creating remove metadata directory job");

            JobType removeMetadata = JobType.valueOf("REMOVE_METADATA_DIR");
            AddSchedule addSchedule = new AddSchedule.Builder(this.conn, this.ctx, removeMetadata).build();
            addSchedule.setLogger(getQuietLogger());
            addSchedule.run();
        }
    }

    /**
     * Order: database-side metadata goes first, then the metadata directory if it exists (a
     * missing one is skipped), then the IFILE entry in the default tnsnames. A failure at either
     * file step throws a Result error.
     */
    private void removeMetadataDirectory() {
        String dbUniqueName = getDbUniqueName();
        RCVCommandBase.removeProtectedDatabaseMetadata(getConnection());

        FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        String metadataDirectory = fleetAgentContext.getMetadataDirectory();
        if (Files.exists(Paths.get(metadataDirectory))) {
            try {
                Utils.deleteDirectory(metadataDirectory);
            } catch (IOException e) {
                logException(e);
                throw Result.rpdRemoveMetadataError(metadataDirectory);
            }
        }

        String rcvTnsnamesPath = fleetAgentContext.getTnsnamesPath();
        String defaultTnsnamesPath = TnsnamesHelper.getDefaultTnsnamesFile(dbUniqueName);
        OraConfig defaultTnsnames = OraConfig.load(defaultTnsnamesPath);
        // Removes the default tnsnames file's IFILE reference to the rcv-specific tnsnames file,
        // and the change is written back right after.
        defaultTnsnames.removeIfile(rcvTnsnamesPath);
        try {
            defaultTnsnames.write(defaultTnsnamesPath);
        } catch (IOException e) {
            Workflow.logException(e, this.logger.getLogger());
            throw Result.fileWriteException(defaultTnsnamesPath, e);
        }
    }
}
