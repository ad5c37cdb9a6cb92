package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.LogArchiveConfig;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.rcvconf.Action;
import oracle.dbtools.extension.rcv.models.rcvconf.CurrentState;
import oracle.dbtools.extension.rcv.models.rcvconf.RcvConf;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase.UpdateProtectedDatabaseStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateLogArchiveDestinationsStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * This workflow class is responsible for disabling real-time redo on a protected database.
 * It executes the following sequence of steps:
 * <ol>
 *   <li>Remove the log archive configuration</li>
 *   <li>Remove log archive destinations</li>
 *   <li>Remove the redo transport user</li>
 *   <li>Disable real-time redo on rest of the nodes</li>
 *   <li>Update protected database resource in control plane</li>
 * </ol>
 *
 */
public class DisableRealtimeRedo extends ProtectedDatabaseWorkflow<Void> {

    /**
     * Defaults to an empty config so later removal logic works when the database reports no log
     * archive config.
     */
    private LogArchiveConfig currentLogArchiveConfig;

    /**
     * Set when a database parameter was changed by this workflow.
     */
    private boolean restartDatabase = false;

    private ProtectedDatabase protectedDatabase;
    private RecoveryClientManager recoveryClientManager;

    /**
     * In local-only mode only this node's database is changed; remote nodes and the control plane
     * are left alone.
     */
    private boolean localOnly;

    private List<SshHelper> sshConnections = new ArrayList<>();

    private DisableRealtimeRedo(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.REMOVE_REALTIME_REDO, conn, ctx);
    }

    /**
     * Builder class for constructing {@link DisableRealtimeRedo} objects.
     *
     * @see DisableRealtimeRedo
     */
    public static class Builder extends Workflow.Builder<Builder> {
        private DisableRealtimeRedo disableRealtimeRedo;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.disableRealtimeRedo = new DisableRealtimeRedo(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            this.disableRealtimeRedo = new DisableRealtimeRedo(conn, context);
        }

        /**
         * Enables local-only mode which disables real-time redo on the local node only,
         * leaving other nodes and the control plane un-affected
         *
         * @return this Builder
         */
        public Builder localOnly() {
            disableRealtimeRedo.localOnly = true;
            return this;
        }

        @Override
        public DisableRealtimeRedo build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                // A parsed command decides local-only mode from the LOCAL flag, overriding any
                // earlier localOnly() call.
                disableRealtimeRedo.localOnly = command.isFlagSet(RCVOptions.Options.LOCAL);
            }
            return disableRealtimeRedo;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * Returns the name of the lock file used to prevent concurrent configuration updates.
     *
     * @return the name of the lock file used to prevent concurrent configuration updates
     */
    @Override
    public String getLockFileName() {
        // The lock name is built from ADD_REALTIME_REDO, so this workflow and the add workflow
        // share one lock file per database unique name and cannot run at the same time.
        return String.join(File.separator, FleetAgentContext.get(getDbUniqueName()).getLocksDirectory(), RCVCommand.SubCommand.ADD_REALTIME_REDO + ".lock");
    }

    @Override
    public void initState() {
        // Must run before the other steps, which read sshConnections, currentLogArchiveConfig and
        // protectedDatabase.
        Connection conn = getConnection();
        Database database= getDatabase();
        WorkflowLogger logger = getLogger();

        this.sshConnections = database.getDatabaseMetadataCache()
                .getSshConnections(logger.getLogger());

        String endpoint = database.getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
        this.recoveryClientManager = new RecoveryClientManager(endpoint, logger.getLogger());

        String dgConfigString = DatabaseUtils.getLogArchiveConfig(conn);
        this.currentLogArchiveConfig = new LogArchiveConfig();
        // A null from the database keeps the empty default rather than parsing null.
        if (dgConfigString != null) {
            this.currentLogArchiveConfig = new LogArchiveConfig(dgConfigString);
        }
        this.protectedDatabase = recoveryClientManager.getProtectedDatabase(database.getOcid());
    }

    @Override
    public Void run() {
        WorkflowLogger logger = this.getLogger();
        logger.info("Log file: " + logger.getLogFile());

        // Order matters: state is loaded first, then local changes are made, then remote nodes,
        // and the control plane is updated last.
        initState();
        removeLogArchiveDestinations();
        removeRedoTransportUser();

        if (!localOnly) {
            disableRealtimeRedoOnRemoteNodes();
            notifyControlPlane();
        }
        return null;
    }


    /**
     * Removes the log archive destinations.
     * This method performs the following actions:
     * <ol>
     *   <li>Removes log archive config if present</li>
     *   <li>Removes log archive destinations if present</li>
     * </ol>
     */
    public void removeLogArchiveDestinations() {
        WorkflowLogger logger = this.getLogger();
        logger.log(Level.INFO, "Removing log archive destinations");
        Connection conn = getConnection();
        String dbUniqueName = getDbUniqueName();
        RcvConf rcvConf = ConfigurationManager.getRcvConf(dbUniqueName);
        UpdateLogArchiveDestinationsStep step = new UpdateLogArchiveDestinationsStep(conn, logger);

        // The log archive config is pruned before the destinations are removed.
        removeLogArchiveConfigs(rcvConf);
        step.removeLogArchiveDestinations(ConfigurationManager.getLogArchiveDestinationGroups(dbUniqueName));
    }

    /**
     * Remove log archive configs from database
     * from current rcv configuration and rcv configuration history
     * @param rcvConf current rcv configuration in conf file
     */
    private void removeLogArchiveConfigs(RcvConf rcvConf) {
        Connection conn = getConnection();
        CurrentState currentState = rcvConf.getCurrentState();
        // A set avoids duplicates when the same entry appears in both the current state and a
        // pending action.
        HashSet<String> dgConfigsToRemove = new HashSet<>();
        Optional<String[]> currentStateDgConfigs = currentState.getLogArchiveConfig();
        currentStateDgConfigs.ifPresent(strings -> dgConfigsToRemove.addAll(Arrays.asList(strings)));
        Optional<Action<String>> action = rcvConf.getActions().getLogArchiveConfigAction();
        if (action.isPresent()) {
            Action<String> logArchiveConfigAction = action.get();
            // A pending ADD action may not yet be reflected in the current state, so its payload
            // is removed too. Other operation types add nothing.
            if (logArchiveConfigAction.getOperationType().equalsIgnoreCase("ADD")) {
                dgConfigsToRemove.addAll(List.of(logArchiveConfigAction.getPayload()));
            }
        }

        // With nothing recorded, the database config is left untouched.
        if (!dgConfigsToRemove.isEmpty()) {
            LogArchiveConfig newLogArchiveConfig = currentLogArchiveConfig.removeDgConfigs(dgConfigsToRemove);
            // The database is written, and the restart flag set, only when the removal actually
            // changes the config.
            if (!newLogArchiveConfig.dgConfigEquals(currentLogArchiveConfig)) {
                UpdateLogArchiveDestinationsStep step = new UpdateLogArchiveDestinationsStep(conn, getLogger());
                step.updateLogArchiveConfig(newLogArchiveConfig);
                this.restartDatabase = true;
            }
        }
    }

    /**
     * Removes the redo transport user for the database.
     */
    public void removeRedoTransportUser() {
        WorkflowLogger logger = this.getLogger();
        logger.log(Level.INFO, "Removing redo transport user");
        Connection conn = getConnection();
        String currentRedoTransportUser = DatabaseUtils.getRedoTransportUser(conn);

        // The parameter is cleared only when it still names this protected database's VPC user.
        // Any other user, or no user, is left as is.
        if (currentRedoTransportUser != null && currentRedoTransportUser.equals(protectedDatabase.getVpcUserName())) {
            HashMap<String, String> parameterMap = new HashMap<>();
            // An empty string clears redo_transport_user.
            parameterMap.put("redo_transport_user", "");
            // The flag is set before the update, so it stays set even if the update then throws.
            this.restartDatabase = true;
            try {
                DatabaseUtils.updateParameter(conn, parameterMap);
            } catch (SQLException e) {
                logException(e);
                throw Result.databaseSqlException(RcvMessages.format("DRR_REDO_USER_UPDATE_ERROR_MSG"), e);
            }
        }
    }

    /**
     * Disables real-time redo on remote database nodes.
     * This method disables real-time redo on all remote database nodes. It performs the following actions:
     * <ul>
     *   <li>Runs the rcv remove_realtime_redo --local command on remote nodes</li>
     * </ul>
     * This method skips real-time redo disablement on remote nodes if localOnly-mode is enabled.
     * @throws RuntimeException if real-time redo disablement fails on any remote node
     */
    public void disableRealtimeRedoOnRemoteNodes() {
        WorkflowLogger logger = this.getLogger();
        logger.log(Level.INFO, "Disabling real-time redo on remote nodes");
        Connection conn = getConnection();
        ScriptRunnerContext ctx = getContext();
        Database database = getDatabase();
        FleetAgentContext fleetAgentContext = database.getFleetAgentContext();

        // With no SSH connections there are no remote nodes, so nothing is done.
        if (sshConnections.isEmpty()) {
            return;
        }

        String connectionName = fleetAgentContext.getConnectionName();

        if (!localOnly) {
            // The sysbackup user and its named connection must exist on remote nodes before the
            // remote rcv command, which runs under connectionName.
            AddSysbackupUser addSysbackupUser = (new AddSysbackupUser.Builder(getConnection(), getContext())).build();
            addSysbackupUser.setLogger(getQuietLogger());
            addSysbackupUser.run();

            NamedConnectionsManager.propagateSysbackupNamedConnectionToRemoteNodes(getDbUniqueName(), sshConnections);
            // The LOCAL flag makes each remote node change only itself, so the command does not
            // fan out again from there.
            RCVCommand rcvCommand = new RCVCommand(RCVCommand.SubCommand.REMOVE_REALTIME_REDO)
                    .addFlag(RCVOptions.Options.LOCAL);
            // Nodes are processed in order and the first failure throws. Nodes already processed
            // keep real-time redo disabled, and later ones are not attempted.
            for (SshHelper sshConnection : sshConnections) {
                String remoteHost = sshConnection.getHost();
                SystemCommand.ExecutionResult remoteResult = sshConnection.executeRcvCommand(connectionName, rcvCommand);
                String output = remoteResult.getOutput();
                if (output != null) {
                    logger.log(Level.FINE, output);
                }
                if (remoteResult.getReturnCode() != 0) {
                    throw Result.wfRemoteCommandError(RcvMessages.format("DRR_FAILED_REMOVE_REMOTE_ERROR_MSG", remoteHost));
                }
            }
        }
    }

    /**
     * Notifies the control plane by updating the current
     * protected database resource with real-time redo disabled,
     * if redo logs are shipped and the resource is not deleted or being deleted
     */
    public void notifyControlPlane() {
        WorkflowLogger logger = this.getLogger();
        logger.log(Level.INFO, "Notifying control plane");

        LifecycleState lifecycleState = this.protectedDatabase.getLifecycleState();

        // The update is skipped unless redo logs are shipped and the resource is neither Deleted
        // nor Deleting.
        if (!(this.protectedDatabase.getIsRedoLogsShipped() && !lifecycleState.equals(LifecycleState.Deleted) && !lifecycleState.equals(LifecycleState.Deleting))) {
            return;
        }

        ProtectedDatabaseCache cache = getDatabase().getFleetAgentContext().getProtectedDatabaseCache();
        // The update only turns real-time redo off for this protected database OCID through the
        // cached endpoint.
        UpdateProtectedDatabaseStep updateProtectedDatabaseStep = new UpdateProtectedDatabaseStep(cache.getEndpoint(), this.getProtectedDatabaseOcid(), logger)
                .realtimeRedo(false);

        updateProtectedDatabaseStep.run();
    }
}
