/*
 * Turns on real-time redo shipping from this database to the recovery service by running a fixed
 * series of steps. First it loads the cached state and, unless in local-only mode, runs prechecks.
 * Next it prepares the wallet and network files, tests the service connection, aligns the Data
 * Guard redo transport user, and updates the log archive and redo transport user parameters. In
 * full mode it then repeats itself on each other cluster node over SSH, points RMAN at the wallet
 * and tells the control plane. initState fills the shared fields that every later step reads, so
 * run calls it before any step.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.Group;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.controller.DataGuardManager;
import oracle.dbtools.extension.rcv.controller.PrimaryDatabaseConnection;
import oracle.dbtools.extension.rcv.models.LogArchiveConfig;
import oracle.dbtools.extension.rcv.models.database.DataGuardConfig;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.DatabaseMetadataCache;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.database.SimpleDatabaseConfig;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.DataGuardPropagationUtils;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.ScriptFactory;
import oracle.dbtools.extension.rcv.utils.SqlPlusUtils;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.TnsnamesHelper;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase.UpdateProtectedDatabaseStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateConfigurationStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateLogArchiveDestinationsStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateWalletStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.security.pki.OracleWallet;

/**
 * This class enables real-time redo transport by configuring Autonomous Recovery Service.
 */
public class EnableRealtimeRedo extends ProtectedDatabaseWorkflow<Void> {
    private Connection conn;
    private ScriptRunnerContext ctx;
    private WorkflowLogger logger;
    private ProtectedDatabase protectedDatabase;
    /**
     * Set to true when log_archive_config is rewritten or the redo_transport_user parameter is set
     * by this workflow.
     */
    private boolean restartDatabase = false;
    private RecoveryClientManager recoveryClientManager;
    private String walletRoot;
    /**
     * When true, the workflow configures only this node and skips prechecks, remote nodes, RMAN
     * and the control-plane update.
     */
    private boolean localOnly;
    /**
     * Path given with the Data Guard config option; null when the option was not supplied.
     */
    private String dataGuardConfigPath;
    /**
     * One helper per other cluster node, replaced in initState; an empty list means there are no
     * remote nodes to configure.
     */
    private List<SshHelper> sshConnections = new ArrayList<>();
    private String dbUniqueName;
    private Database database;
    private ProtectedDatabaseCache protectedDatabaseCache;
    /**
     * Becomes true only after the RMAN configuration run returns, so handleFailure can tell
     * whether that step still needs doing.
     */
    private boolean commandEngineUpdated = false;

    /**
     * Private so instances come only from Builder, which creates the instance up front and fills
     * option fields in build.
     */
    private EnableRealtimeRedo(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.ADD_REALTIME_REDO, conn, ctx);
        this.conn = conn;
        this.ctx = ctx;
    }

    public static class Builder extends Workflow.Builder<Builder> {

        private EnableRealtimeRedo enableRealtimeRedo;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            enableRealtimeRedo = new EnableRealtimeRedo(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            enableRealtimeRedo = new EnableRealtimeRedo(conn, context);
        }

        /**
         * For callers that build without a parsed command; when a parsed command is present, build
         * replaces this value with the LOCAL flag.
         */
        public Builder isLocalOnly() {
            enableRealtimeRedo.localOnly = true;
            return this;
        }

        @Override
        public EnableRealtimeRedo build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                // Remote nodes are invoked with the LOCAL flag, so on those nodes this is true and
                // they do not fan out again.
                enableRealtimeRedo.localOnly = command.isFlagSet(RCVOptions.Options.LOCAL);
                enableRealtimeRedo.dataGuardConfigPath = (String) command.getOptionValue(RCVOptions.Options.DATAGUARD_CONFIG);
            }
            return enableRealtimeRedo;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public String getLockFileName() {
        // Lock path is the locks directory for this database unique name joined with the
        // subcommand name plus ".lock", so concurrent runs of this subcommand on one database
        // share a single lock file.
        return String.join(File.separator, FleetAgentContext.get(getDbUniqueName()).getLocksDirectory(), RCVCommand.SubCommand.ADD_REALTIME_REDO + ".lock");
    }

    @Override
    public void initState() {
        // Reads the cached recovery service endpoint, then fetches the live protected database
        // record by the database OCID; later steps use that snapshot for the VPC user name and
        // redo-shipping state.
        logger = getLogger();
        database = getDatabase();
        dbUniqueName = getDbUniqueName();
        FleetAgentContext fleetAgentContext = database.getFleetAgentContext();
        protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        recoveryClientManager = new RecoveryClientManager(protectedDatabaseCache.getEndpoint(), logger.getLogger());
        protectedDatabase = recoveryClientManager.getProtectedDatabase(database.getOcid());
        DatabaseMetadataCache dbMetadataCache = database.getDatabaseMetadataCache();
        walletRoot = dbMetadataCache.getWalletRoot();
        sshConnections = dbMetadataCache.getSshConnections(logger.getLogger());
    }

    @Override
    public Void run() {

        // The logger is obtained before initState so the log file location is reported even if
        // state loading fails.
        logger = getLogger();
        logger.log(Level.INFO, RcvMessages.format("LOG_FILE", logger.getLogFile()));

        initState();

        if (!localOnly) {
            runChecks();
        }

        // Order matters: the wallet must be in place before the ora files and connection test use
        // its location, and the Data Guard step reads the VPC password from that wallet.
        configureWallet();
        configureOraFiles();
        verifyConnection();
        verifyDataGuardConfiguration();
        configureLogArchiveDestinations();
        configureRedoTransportUser();

        if (!localOnly) {
            enableRealtimeRedoOnRemoteNodes();
            updateRMANConfiguration();
            notifyControlPlane();
        }

        return null;
    }

    public void runChecks() {
        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_PRECHECKS"));

        // A pluggable database is rejected before any check or change is made.
        if (DatabaseUtils.isPDB(conn)) {
            throw Result.pdCheckPdbError();
        }

        //Initialize Run Checkers Workflow
        RunChecks runChecksWorkflow = new RunChecks.Builder(conn, ctx, Group.REALTIME_REDO_PRECHECKS).build();

        //Use same logger in this module
        runChecksWorkflow.setLogger(logger);

        // Run the checks to verify db is ready to provide this workflow
        List<Check> checks = runChecksWorkflow.getChecks();
        Map<String, CheckResult> checkResultMap = runChecksWorkflow.runChecks(checks, true);
        // Any failed check aborts the workflow before any configuration has been changed.
        boolean ok = RunChecks.allChecksPassed(checkResultMap);
        if (!ok) {
            throw Result.chwChecksError();
        }

    }

    public void configureWallet() {
        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_CONFIGURE_WALLET"));

        // Get database metadata
        DatabaseMetadataCache dbMetadataCache = database.getDatabaseMetadataCache();
        // A null server wallet location stops the workflow here, since every later step depends on
        // it.
        String serverSeps = dbMetadataCache.getServerSeps();
        boolean isAsmWallet = dbMetadataCache.isWalletRootInASM();
        String currentWallet = protectedDatabaseCache.getWalletLocation();

        if (serverSeps == null) {
            throw Result.precheckError(RcvMessages.getString("ERR_CHECK_WALLET_ERROR"));
        }

        Path serverSepsPath = Paths.get(serverSeps);

        // Nothing is done when the cached wallet location already equals the server wallet
        // location; otherwise ASM-hosted wallets are handled by UpdateWalletStep and file system
        // wallets are built here.
        if (!currentWallet.equals(serverSeps)) {
            if (isAsmWallet) {
                UpdateWalletStep updateWalletStep = new UpdateWalletStep(dbUniqueName, logger);
                updateWalletStep.updateASMWallet();
            } else {
                // Ensure the server wallet location exists
                // Create the server wallet directory
                if (!Files.exists(serverSepsPath)) {
                    try {
                        Files.createDirectories(serverSepsPath);
                    } catch (IOException e) {
                        logException(e);
                        throw Result.directoryCreationError(RcvMessages.format("ERR_CREATE_WALLET_ERROR_MSG", serverSeps), e);
                    }
                }
                // Locate the certificate for the server wallet
                Path certPath = ConfigurationManager.getCertificatePath(dbUniqueName);

                // Create a new wallet at the server wallet location
                if (Files.exists(certPath)) {
                    // A new wallet holding the certificate is made only when the certificate file
                    // exists; secrets are migrated either way.
                    OracleWallet wallet = WalletManager.createWallet(serverSeps);
                    // Add the certificate to the server wallet
                    WalletManager.addCertificate(wallet, certPath);
                }

                // Migrate secrets to the server wallet
                WalletManager.migrateWallet(currentWallet, serverSeps);

                // Saving the cache makes every later getWalletLocation call, including the
                // connection test, password lookup and RMAN update, use the server wallet.
                protectedDatabaseCache.setWalletLocation(serverSeps);
                protectedDatabaseCache.save();
            }
        }
    }

    public void configureOraFiles() {
        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_CONFIGURE_ORA_FILES"));

        // Download and unzip the configuration bundle into the TNS admin directory
        String ocid = protectedDatabaseCache.getOcid();
        String tnsAdmin = database.getFleetAgentContext().getTnsAdmin();
        // The bundle for this protected database OCID is unpacked into the fleet agent TNS admin
        // directory before UpdateConfigurationStep edits tnsnames.ora and sqlnet.ora there.
        ConfigurationManager.downloadAndUnzipConfigBundle(protectedDatabaseCache.getEndpoint(), ocid, tnsAdmin);

        // Update tnsnames.ora, sqlnet.ora default location.
        UpdateConfigurationStep updateConfig = new UpdateConfigurationStep(dbUniqueName, getProtectedDatabaseOcid(), logger);
        updateConfig.run();
    }

    public void verifyConnection() {
        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_VERIFY_CONNECTION"));

        //Get the default TNS admin directory for the database
        String tnsAdmin = TnsnamesHelper.getDefaultTnsAdmin(dbUniqueName);

        //Connect to Autonomous Recovery Service by fleetengine
        FleetEngine.getEngineConnection(tnsAdmin, protectedDatabaseCache.getWalletLocation(), protectedDatabaseCache.getCredentialAlias());
    }

    public void configureLogArchiveDestinations() {
        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_CONFIGURE_LOG_ARCHIVE"));

        // Configure all log_archive_dest_* and dg_config / log_archive_config parameters for primary/standby

        //Update log_archive_config
        UpdateLogArchiveDestinationsStep step = new UpdateLogArchiveDestinationsStep(conn, logger);

        LogArchiveConfig currentLAC = step.getCurrentLogArchiveConfig();
        LogArchiveConfig newLAC = step.getUpdatedLogArchiveConfig();

        // log_archive_config is rewritten only when its dg_config part differs from the current
        // value, while the destinations are updated on every run.
        if (!newLAC.dgConfigEquals(currentLAC)) {
            step.updateLogArchiveConfig(newLAC);
            restartDatabase = true;
        }
        step.updateLogArchiveDestinations();
    }

    public void configureRedoTransportUser() {
        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_CONFIGURE_TRANSPORT_USER"));

        // Get the current redo transport user from the database
        String currentRedoTransportUser = DatabaseUtils.getRedoTransportUser(conn);

        // Get the new redo transport user from the protected database
        String vpcUser = protectedDatabase.getVpcUserName();

        // An existing redo transport user is kept only if it matches the VPC user; a different
        // user stops the workflow rather than being overwritten, and a missing one is set to the
        // VPC user.
        if (currentRedoTransportUser != null) {
            if (!currentRedoTransportUser.equals(vpcUser)) {
                throw Result.errConfRedoUserError(currentRedoTransportUser);
            }
        } else {
            HashMap<String, String> propertiesToUpdate = new HashMap<>();
            propertiesToUpdate.put("redo_transport_user", vpcUser);
            try {
                DatabaseUtils.updateParameter(conn, propertiesToUpdate);
            } catch (SQLException e) {
                logException(e);
                throw Result.databaseSqlError(RcvMessages.format("ERR_CONF_REDO_USER_UPDATE_ERROR_MSG"));
            }
            logger.log(Level.FINE, RcvMessages.getString("REDO_TRANSPORT_SQL_TO_BE_EXECUTED"));
            logger.log(Level.FINE, RcvMessages.format("REDO_TRANSPORT_PARAMETER_SQL", protectedDatabaseCache.getVpcUserName()));
            // Marks that a parameter changed, matching the log archive step.
            restartDatabase = true;
        }
    }

    private void verifyDataGuardConfiguration() {
        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_CONFIGURE_DATA_GUARD"));

        String vpcUser = protectedDatabase.getVpcUserName();
        DatabaseConfig localDatabaseConfig = getLocalDatabaseConfig();
        // The current redo transport user parameter is read here, before
        // configureRedoTransportUser may set it.
        Optional<DataGuardConfig> dataGuardConfig = DataGuardConfig.getDataGuardConfig(localDatabaseConfig, conn, DatabaseUtils.getRedoTransportUser(conn));
        // get the data guard configuration
        if (dataGuardConfig.isEmpty()) {
            // The three early returns skip this step when there is no Data Guard configuration,
            // the role is neither primary nor physical standby, or there are no standbys.
            return;
        }

        if (!isSupportedRedoTransportUserRole(dataGuardConfig.get().getRole())) {
            return;
        }

        if (dataGuardConfig.get().getStandbyCount() == 0) {
            return;
        }

        DataGuardConfig config = dataGuardConfig.get();

        // The password comes from the wallet; a null or empty result stops the step before any
        // user is created.
        char[] vpcPassword = getVpcPassword(vpcUser);
        if (vpcPassword == null || vpcPassword.length == 0) {
            throw Result.databaseSqlError(RcvMessages.format("ERR_REDO_TRANSPORT_USER_PASSWORD_ERROR", protectedDatabaseCache.getWalletLocation()));
        }

        try {
            logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_CREATE_TRANSFER_USER"));
            boolean configurationProvided = dataGuardConfigPath != null && !dataGuardConfigPath.isBlank();
            // A supplied configuration file is saved before syncing so the later member
            // configuration can use it.
            if (configurationProvided) {
                DataGuardManager.saveProvidedDataGuardConfiguration(dataGuardConfigPath, dbUniqueName);
            }
            // On a physical standby the user is created on the primary and checked on this
            // standby; on a primary it is created locally and pushed to each standby.
            if (config.getRole().isPhysicalStandby()) {
                synchronizeRedoTransportUserOnPrimary(localDatabaseConfig, vpcUser, vpcPassword);
            } else {
                createRedoTransportUserLocally(vpcUser, vpcPassword);
                synchronizeRedoTransportUserWithStandbys(config, vpcUser, vpcPassword, configurationProvided);
            }
        } finally {
            if (vpcPassword != null) {
                // Zeroing the array in finally clears the password from memory whether the branch
                // above succeeds or throws.
                Arrays.fill(vpcPassword, '\0');
            }
        }
    }

    /**
     * A null role returns false, so an unknown role skips Data Guard handling.
     */
    static boolean isSupportedRedoTransportUserRole(DataGuardConfig.DataGuardRole role) {
        return role != null && (role.isPrimary() || role.isPhysicalStandby());
    }

    private DatabaseConfig getLocalDatabaseConfig() {
        // When no stored configuration exists, a simple one is built from the database unique
        // name, the cached SID and the Oracle home.
        return database.getDatabaseConfig().map(config -> (DatabaseConfig) config)
            .orElse(new SimpleDatabaseConfig(
                dbUniqueName,
                database.getDatabaseMetadataCache().getOracleSid(),
                RCVCommandBase.getOracleHome()));
    }

    private void createRedoTransportUserLocally(String vpcUser, char[] vpcPassword) {
        // The script is generated into the scripts directory and run against the local SID with
        // the user name and password as its arguments; a false result becomes a workflow error.
        String scriptPath = ScriptFactory.generateCreateRTRTUserScript(database.getFleetAgentContext().getScriptsDirectory());
        boolean userUpdated = SqlPlusUtils.executeScript(
            RCVCommandBase.getOracleHome(),
            database.getDatabaseMetadataCache().getOracleSid(),
            scriptPath,
            List.of(vpcUser, vpcPassword));
        if (!userUpdated) {
            throw Result.databaseSqlError(RcvMessages.getString("ERR_REDO_TRANSPORT_USER_CREATE_ERROR"));
        }
    }

    private void synchronizeRedoTransportUserOnPrimary(DatabaseConfig localDatabaseConfig, String vpcUser, char[] vpcPassword) {
        String primaryDbUniqueName;
        try {
            // Any runtime failure while looking up the primary's unique name is turned into a
            // workflow error.
            primaryDbUniqueName = DatabaseUtils.getPrimaryDbUniqueName(localDatabaseConfig.getOracleHome(), localDatabaseConfig.getOracleSid());
        } catch (RuntimeException e) {
            throw Result.databaseSqlError(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_DB_UNIQUE_NAME_ERROR"));
        }

        // try-with-resources closes the primary connection before the standby propagation check
        // begins.
        try (PrimaryDatabaseConnection primaryConnection = PrimaryDatabaseConnection.open(
                localDatabaseConfig.getOracleHome(),
                localDatabaseConfig.getOracleSid(),
                primaryDbUniqueName)) {
            if (!executeCreateRTRTUserScript(primaryConnection.getConnection(), vpcUser, vpcPassword)) {
                throw Result.databaseSqlError(RcvMessages.getString("ERR_REDO_TRANSPORT_USER_PRIMARY_CREATE_ERROR"));
            }
        }

        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_SYNCHRONIZE_STANDBYS"));

        // The query lists password-file users, so success means the VPC user has reached this
        // standby's password file.
        boolean propagated = DataGuardPropagationUtils.checkUserPropagationOnStandby(
                localDatabaseConfig,
                vpcUser,
                "SELECT username FROM v$pwfile_users",
                3,
                RcvMessages.format("REDO_TRANSPORT_CHECK_STANDBY", localDatabaseConfig.getDbUniqueName()),
                RcvMessages.format("REDO_TRANSPORT_USER_FOUND_STANDBY", localDatabaseConfig.getDbUniqueName()),
                RcvMessages.format("REDO_TRANSPORT_USER_NOT_FOUND_STANDBY", localDatabaseConfig.getDbUniqueName()),
            logger.getLogger());

        if (!propagated) {
            throw Result.databaseSqlError(RcvMessages.getString("ERR_REDO_TRANSPORT_USER_STANDBY_PROPAGATION_ERROR"));
        }
    }

    private void synchronizeRedoTransportUserWithStandbys(DataGuardConfig config, String vpcUser, char[] vpcPassword, boolean configurationProvided) {
        // Member details are applied from the supplied file path, which may be null when no file
        // was given.
        config.applyMemberConfiguration(dataGuardConfigPath);

        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_SYNCHRONIZE_STANDBYS"));
        // The manager is told whether to discover members itself, which is the case when no
        // configuration file was provided, and returns the members it could not update.
        List<DataGuardConfig.DataGuardMember> failures = new DataGuardManager(config, !configurationProvided)
            .synchronizeRedoTransportUser(
                config.getMembers(),
                dbUniqueName,
                vpcUser,
                vpcPassword,
                protectedDatabaseCache.getWalletLocation());

        // Example: if members A and B fail, the error names "A, B" through getMemberNames.
        if (!failures.isEmpty()) {
            throw Result.wfRemoteCommandError(RcvMessages.format("ERR_REDO_TRANSPORT_USER_SYNC_ERROR", getMemberNames(failures)));
        }
    }

    /**
     * Returns false for any null argument or any exception, so callers only see success or
     * failure; the user name and password are bound as parameters 1 and 2 of the generated JDBC
     * call.
     */
    static boolean executeCreateRTRTUserScript(Connection connection, String username, char[] password) {
        if (connection == null || username == null || password == null) {
            return false;
        }

        try (CallableStatement statement = connection.prepareCall(
                ScriptFactory.generateCreateRTRTUserSQL(ScriptFactory.ScriptType.JDBC))) {
            statement.setString(1, username);
            statement.setString(2, new String(password));
            statement.execute();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private char[] getVpcPassword(String vpcUser) {
        String walletLocation = protectedDatabaseCache.getWalletLocation();
        // A null or blank wallet location yields null, which verifyDataGuardConfiguration treats
        // as a missing password.
        if (walletLocation == null || walletLocation.isBlank()) {
            return null;
        }
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        return WalletManager.getSecretForUser(wallet, vpcUser);
    }

    private String getMemberNames(List<DataGuardConfig.DataGuardMember> members) {
        List<String> names = new ArrayList<>();
        for (DataGuardConfig.DataGuardMember member : members) {
            names.add(member.getDbUniqueName());
        }
        // Joins the unique names with ", ", and an empty list gives an empty string.
        return String.join(", ", names);
    }

    public void enableRealtimeRedoOnRemoteNodes() {
        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_ENABLE_REMOTE_NODES"));

        FleetAgentContext fleetAgentContext = database.getFleetAgentContext();

        // A single-node setup has no SSH connections and returns here.
        if (sshConnections.isEmpty()) {
            return;
        }

        //Get connection name
        String connectionName = fleetAgentContext.getConnectionName();

        if (!localOnly) {

            // Ensure the sysbackup user is configured locally
            AddSysbackupUser addSysbackupUser = new AddSysbackupUser.Builder(getConnection(), getContext()).build();
            addSysbackupUser.setLogger(getQuietLogger());
            addSysbackupUser.run();

            // Sync sysbackup named connection to remote nodes.
            NamedConnectionsManager.propagateSysbackupNamedConnectionToRemoteNodes(getDbUniqueName(), sshConnections);

            // Initialize command options
            RCVCommand rcvCommand = new RCVCommand(RCVCommand.SubCommand.ADD_REALTIME_REDO).addFlag(RCVOptions.Options.LOCAL);

            // Iterate and run the command in cluster nodes
            for (SshHelper sshConnection: sshConnections) {

                String remoteHost = sshConnection.getHost();

                //run add realtime redo in remote node
                SystemCommand.ExecutionResult remoteResult = sshConnection.executeRcvCommand(connectionName, rcvCommand);

                String output = remoteResult.getOutput();

                if (output != null) {
                    logger.log(Level.FINE, output);

                    String[] outputLines = output.split("\n");

                    for (String line : outputLines) {
                        // The output is scanned line by line, ignoring case, so a line like "Step
                        // FAILED" aborts even when the exit code is 0.
                        if (line.toLowerCase().contains("failed")) {
                            throw Result.wfRemoteCommandError(RcvMessages.format("REALTIME_REDO_REMOTE_NODE_FAILURE", remoteHost));
                        }
                    }
                }

                // Nodes are handled in order and the loop stops at the first failure, so earlier
                // nodes keep their new configuration.
                if (remoteResult.getReturnCode() != 0) {
                    throw Result.wfRemoteCommandError(RcvMessages.format("ERR_FAILED_ADD_REMOTE_ERROR_MSG", remoteHost));
                }
            }
        }
    }

    public void updateRMANConfiguration() {
        // Sets RMAN's wallet_location to the cached server wallet, with fetchLatestConfig(false),
        // and runs under that workflow's own lock.
        ConfigureRMAN wf = new ConfigureRMAN.Builder(conn, ctx, "wallet_location", protectedDatabaseCache.getWalletLocation())
                  .fetchLatestConfig(false).build();
        wf.setLogger(getQuietLogger());
        wf.runWithLock();
        commandEngineUpdated = true;
    }

    public void notifyControlPlane() {
        logger.log(Level.INFO, RcvMessages.getString("REALTIME_REDO_NOTIFY_CONTROL_PLANE"));

        // Uses the snapshot fetched in initState; when it already reports redo shipping, no update
        // is sent.
        if (!protectedDatabase.getIsRedoLogsShipped()) {
            String endpoint = getDatabase().getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
            UpdateProtectedDatabaseStep step = new UpdateProtectedDatabaseStep(endpoint, getProtectedDatabaseOcid(), getLogger()).realtimeRedo(true);
            step.run();
        }
    }

    @Override
    public void handleFailure() {
        // If the workflow fails before the RMAN step finishes, the RMAN wallet setting is still
        // applied here; once it has run it is not repeated.
        if (!commandEngineUpdated){
            updateRMANConfiguration();
        }
    }
}
