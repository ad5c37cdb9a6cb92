package oracle.dbtools.extension.rcv.workflows.updateconfiguration;

import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.dbtools.extension.rcv.models.DatabaseUser;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.DatabaseMetadataCache;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.FullDatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.rcvconf.Action;
import oracle.dbtools.extension.rcv.models.rcvconf.CurrentState;
import oracle.dbtools.extension.rcv.models.rcvconf.Phase;
import oracle.dbtools.extension.rcv.models.rcvconf.RcvConf;
import oracle.dbtools.extension.rcv.models.systemcommands.ASMCommand;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.workflows.ConfigureRMAN;
import oracle.dbtools.extension.rcv.workflows.ProcessLock;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.ShowRMANConfig;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.OnboardDatabaseStep;
import oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase.UpdateProtectedDatabaseStep;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Reconciles the local wallet's credentials for the vpc user with rcv.conf, then refreshes the
 * RMAN catalog alias during migration and the ASM copy of cwallet.sso. All state is read once in
 * the constructor, so the rcv.conf and cache values reflect the moment the step was built.
 */
public class UpdateWalletStep implements Step<Void> {
    private WorkflowLogger logger;
    private String dbUniqueName;
    private FleetAgentContext fleetAgentContext;
    private String walletLocation;
    private ProtectedDatabaseCache protectedDatabaseCache;
    private RcvConf rcvConf;


    public UpdateWalletStep(String dbUniqueName, WorkflowLogger logger) {
        this.dbUniqueName = dbUniqueName;
        this.logger = logger;
        this.fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        this.protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        this.walletLocation = protectedDatabaseCache.getWalletLocation();
        this.rcvConf = ConfigurationManager.getRcvConf(dbUniqueName);
    }

    @Override
    public Void run() throws FleetAgentException {
      // Serialises wallet updates across processes through a lock file in the locks directory,
      // with a timeout of 10 as passed to ProcessLock.
      ProcessLock lock = new ProcessLock(String.join(File.separator, fleetAgentContext.getLocksDirectory(), "update_wallet.lock"), 10);
      lock.execute(this::updateWalletBasedOnRcvConf);

      return null;
    }

    /**
     * Update the wallet entries based on the fetched rcvconf
     */
    public Void updateWalletBasedOnRcvConf() {
        // Expected aliases start from the wallet's current aliases, so entries are only added or
        // removed when rcv.conf asks; aliases unknown to rcv.conf are kept.
        HashSet<String> expectedAliases = getExpectedAliases();
        List<String> currentAliases = WalletManager.getAliasesForUser(WalletManager.createWallet(walletLocation),
            protectedDatabaseCache.getVpcUserName());
        // The comparison is a set comparison, so order and duplicate aliases in the wallet do not
        // trigger an update.
        if (expectedAliases.equals(new HashSet<>(currentAliases))) {
            logger.log(Level.FINE, "No need to update wallet.");
        }
        else {
            // CurrentState aliases are added before the action runs, so a REMOVE action for an
            // alias also listed in CurrentState still deletes it.
            CurrentState currentState = rcvConf.getCurrentState();
            Optional<String[]> aliasesOptional = currentState.getTnsAliases();
            // Check if the CurrentState section exists
            aliasesOptional.ifPresent((String[] tnsAliases) -> {
                // Get the aliases in the CurrentState Section
                addWalletEntries(List.of(tnsAliases));
            });
            // Check if WalletEntries exist in the Actions section
            Optional<Action<String>> actionOptional = rcvConf.getActions().getWalletEntriesAction();
            actionOptional.ifPresent(this::handleWalletUpdateAction);
        }

        // The RMAN catalog credential alias is only reconciled in the MIGRATE phase, and this
        // happens even when the wallet is already in sync.
        if (rcvConf.getPhase().equals(Phase.MIGRATE)) {
            Optional<Action<String>> actionOptional = rcvConf.getActions().getRmanCatalogConnectionAction();
            actionOptional.ifPresent(this::handleRMANCatalogConnectionAction);
        }

        // An ASM wallet failure is logged but not rethrown, so the step still succeeds with the
        // local wallet updated.
        if (asmWalletNeedsUpdate()){
            try {
                updateASMWallet();
            } catch (FleetAgentException e) {
                Workflow.logException(e,logger.getLogger());
            }
        }

        return null;
    }


    /**
     * Add or remove the aliases based on the type of the wallet entries action
     * @param action the wallet entries action object, whose type is Action<String>
     */
    public void handleWalletUpdateAction(Action<String> action) {
        String opType = action.getOperationType();
        String[] payload = action.getPayload();
        // Operation types other than ADD or REMOVE, matched case-insensitively, are ignored
        // without any log entry.
        if (opType.equalsIgnoreCase("ADD")) {
            addWalletEntries(List.of(payload));
        }
        else if (opType.equalsIgnoreCase("REMOVE")) {
            removeWalletEntries(List.of(payload));
        }
    }

    /**
     * Add provided wallet entries to the wallet based on the given tns aliases
     * @param aliases the aliases that need to be added to the wallet
     */
    public void addWalletEntries(List<String> aliases) {
        List<String> missingAliases = getMissingAliases(aliases);
        String vpcUserName = protectedDatabaseCache.getVpcUserName();
        // Nothing is written unless at least one alias lacks an entry for the vpc user.
        if (!missingAliases.isEmpty()) {
            char[] password = getVpcPassword(vpcUserName);
            // If we cannot find the password, then generate a new one
            if (password == null) {
                password = OnboardDatabaseStep.generateRandomPassword();
                UpdateProtectedDatabaseStep step = new UpdateProtectedDatabaseStep(protectedDatabaseCache.getEndpoint(),
                        protectedDatabaseCache.getOcid(), logger);
                step.password(password);
                step.run();
                // Every alias passed in is rewritten with the new password, not only the missing
                // ones, so all entries stay consistent with the single rotated password.
                updateVpcPasswordInWallet(aliases, password);
            }
            // If we find a password, then we add all the missing aliases with this password
            else {
                // The TextSecret is closed by try-with-resources once the entries are stored.
                try (TextSecret vpcPassword = Secrets.instance().of(password, false)) {
                    DatabaseUser vpcUser = new DatabaseUser(vpcUserName, vpcPassword);
                    OracleWallet wallet = WalletManager.createWallet(walletLocation);
                    for (String alias : missingAliases) {
                        vpcUser.storePassword(wallet, alias);
                    }
                }
            }
        }
    }

    /**
     * Remove the given aliases from the wallet
     * @param aliases List of aliases to be removed
     */
    public void removeWalletEntries(List<String> aliases) {
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        String walletLocation = protectedDatabaseCache.getWalletLocation();
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        for (String alias: aliases) {
            try {
                // Stops at the first alias that fails, so aliases earlier in the list are already
                // deleted when the exception propagates.
                WalletManager.deleteCredential(wallet, alias);
            } catch (OracleSecretStoreException|IOException e) {
                String error = String.format("Failed to remove alias %s from wallet %s: %s", alias, walletLocation, e.getMessage());
                logger.getLogger().log(Level.FINE,  error, e);
                throw new FleetAgentInternalException(error, e);
            }
        }
    }

    /**
     * A method used for updating password for vpcUserName in the wallet
     * @aliases: a list of aliases that we want to update the password with
     * @password: the new password
     */
    public void updateVpcPasswordInWallet(List<String> aliases, char[] password) {
        // Update the password in the local wallet
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        String vpcUserName = protectedDatabaseCache.getVpcUserName();
        try (TextSecret vpcPassword = Secrets.instance().of(password, false)) {
            DatabaseUser vpcUser = new DatabaseUser(vpcUserName, vpcPassword);
            for(String alias : aliases) {
                vpcUser.storePassword(wallet, alias);
            }
        }

        // Update the password on the database hosts
        Optional<FullDatabaseConfig> dbConfigHolder = FullDatabaseConfig.getDatabaseConfig(dbUniqueName);
        // Prefers the SSH connections from the full configuration. The metadata cache is used only
        // when that is absent, and it needs a live connection; with no connection the remote hosts
        // are left untouched.
        if (dbConfigHolder.isPresent()) {
            // From full configuration
            FullDatabaseConfig dbConfig = dbConfigHolder.get();
            List<SshHelper> sshConnections = dbConfig.getSshConnections();
            for (SshHelper sshConnection : sshConnections) {
                sshConnection.copy(walletLocation, walletLocation);
            }
        }
        else {
            // From the metadata cache
            Optional<Connection> conn = RCVCommandBase.getConnection(dbUniqueName);
            conn.ifPresent(sysbackupConn -> {
                DatabaseMetadataCache dbMetadataCache = RCVCommandBase.getDatabase(sysbackupConn).getDatabaseMetadataCache();
                List<SshHelper> nodeSshConnections = dbMetadataCache.getSshConnections();
                for (SshHelper nodeSshConnection : nodeSshConnections) {
                    nodeSshConnection.copy(walletLocation, walletLocation);
                }
            });
        }
    }

    /**
     * Get entries missing from the wallet
     * @param expectedAliases the aliases expected for the vpc user
     * @return the aliases that have no entry for the vpc user in the wallet
     */
    private List<String> getMissingAliases(List<String> expectedAliases) {
        List<String> missingAliases = new ArrayList<>();
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        HashMap<String, WalletEntry> walletEntries = WalletManager.getWalletEntries(wallet);
        String vpcUserName = protectedDatabaseCache.getVpcUserName();
        for (String alias : expectedAliases) {
            boolean foundEntry = false;
            for (String id: walletEntries.keySet()) {
                String walletAlias = walletEntries.get(id).getCredentialAlias();
                String username = walletEntries.get(id).getUserName();
                // Alias matching ignores case but the user name must match exactly. An entry for
                // another user under the same alias still counts as missing.
                if (walletAlias.equalsIgnoreCase(alias) && username.equals(vpcUserName)) {
                    foundEntry = true;
                    break;
                }
            }
            if (!foundEntry) {
                missingAliases.add(alias);
            }
        }
        return missingAliases;
    }

    /**
     * Try to get vpc_user password from different places
     * @return The vpc_user password if found; null if not found.
     */
    private char[] getVpcPassword(String vpcUserName) {
        char[] passwordCharArray = null;
        // First, try to get cached wallet password
        String walletLocation = fleetAgentContext.getProtectedDatabaseCache().getWalletLocation();
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        passwordCharArray = WalletManager.getSecretForUser(wallet, vpcUserName);
        // If nothing is found, try to get this from the default wallet folder
        if (passwordCharArray == null) {
            String defaultWallet = RCVCommandBase.getWalletDirectory(dbUniqueName);
            if (!walletLocation.equals(defaultWallet)) {
                OracleWallet alternateWallet = WalletManager.createWallet(defaultWallet);
                passwordCharArray = WalletManager.getSecretForUser(alternateWallet, vpcUserName);
            }
        }
        return passwordCharArray;
    }

    /**
     * Handles the update RMAN rc connection action
     * Basically, we need to update the credential alias if its not the same
     * @param action: the action to be taken
     */
    public void handleRMANCatalogConnectionAction(Action<String> action) {
        String[] payload = action.getPayload();
        // Only the first payload element is used as the alias. Nothing changes when RMAN has no
        // credential_alias configured or it already matches.
        if (payload.length > 0) {
            Map<String, String> rmanConfig = ShowRMANConfig.getRMANConfig(dbUniqueName);
            if (rmanConfig.containsKey("credential_alias")
                    && !rmanConfig.get("credential_alias").equals(payload[0])) {
                ConfigureRMAN.Builder builder = new ConfigureRMAN.Builder(dbUniqueName, 0, "credential_alias", payload[0]);
                ConfigureRMAN wf = builder.build();
                wf.setLogger(logger);
                wf.run();
            }
        }
    }

    /**
     * Get expected aliases to be set in the wallet based on all the sections present in the rcv.conf.txt
     * @return the set of all expected aliases
     */
    private HashSet<String> getExpectedAliases() {
        HashSet<String> aliases = new HashSet<>(WalletManager.getAliasesForUser(WalletManager.createWallet(walletLocation),
            protectedDatabaseCache.getVpcUserName()));
        CurrentState currentState = rcvConf.getCurrentState();
        Optional<Action<String>> walletEntriesAction = rcvConf.getActions().getWalletEntriesAction();
        Optional<String[]> currentStateTnsAliases = currentState.getTnsAliases();
        currentStateTnsAliases.ifPresent(strings -> aliases.addAll(List.of(strings)));
        if (walletEntriesAction.isPresent()) {
            Action<String> action = walletEntriesAction.get();
            String op = action.getOperationType();
            List<String> entriesToAddOrRemove = List.of(action.getPayload());
            if (op.equalsIgnoreCase("ADD")) {
                aliases.addAll(entriesToAddOrRemove);
            }
            else if (op.equalsIgnoreCase("REMOVE")) {
                // REMOVE can drop aliases that came from the wallet itself or from CurrentState,
                // because it is applied last.
                entriesToAddOrRemove.forEach(aliases::remove);
            }
        }
        return aliases;
    }

    /**
     * In this method, we check if the wallet root is in ASM and ships redo logs is currently ON
     * @return if ASM wallet needs update
     */
    public boolean asmWalletNeedsUpdate() {
        Optional<Connection> conn = RCVCommandBase.getConnection(dbUniqueName);
        if (conn.isPresent()) {
            DatabaseMetadataCache databaseMetadataCache = RCVCommandBase.getDatabase(conn.get()).getDatabaseMetadataCache();
            // The ASM copy is only refreshed when the wallet root lives in ASM and the protected
            // database ships redo logs; this costs a service call each time.
            if (databaseMetadataCache.isWalletRootInASM()) {
                ProtectedDatabaseCache cache = fleetAgentContext.getProtectedDatabaseCache();
                RecoveryClientManager recoveryClientManager = new RecoveryClientManager(cache.getEndpoint(), logger.getLogger());
                ProtectedDatabase protectedDatabase = recoveryClientManager.getProtectedDatabase(cache.getOcid());
                return protectedDatabase.getIsRedoLogsShipped();
            }
        }
        return false;
    }

    /**
     * Updates the cwallet.sso content in ASM
     */
    public void updateASMWallet() {
        String oh = DatabaseConfig.getOracleHome(dbUniqueName);
        Optional<Connection> conn = RCVCommandBase.getConnection(dbUniqueName);
        // Assumes a connection exists. asmWalletNeedsUpdate returning true already implies one was
        // found.
        DatabaseMetadataCache databaseMetadataCache = RCVCommandBase.getDatabase(conn.get()).getDatabaseMetadataCache();
        String serverSeps = databaseMetadataCache.getServerSeps();
        String ssoFile = walletLocation + File.separator + "cwallet.sso";
        Path cwalletPath = Paths.get(ssoFile);
        ASMCommand asmCommand = new ASMCommand(oh, logger.getLogger());

        // Make directory for servSeps if it doesn't exist
        if (!asmCommand.fileExists(serverSeps)) {
            SystemCommand.ExecutionResult result = asmCommand.mkdir(serverSeps);
            if (result.getReturnCode() != 0) {
                String message = String.format("Failed to execute asmcmd mkdir %s: %s", serverSeps, result.getOutput());
                throw Result.commandExecException(message);
            }
        }

        // Copy the cwallet.sso to the ASM directory if it exists
        if (Files.exists(cwalletPath)) {
            // Delete previous cwallet.sso if it exist
            String asmWalletFile = serverSeps + File.separator + "cwallet.sso";
            // The old ASM file is removed first and the rm result is not checked, so a missing
            // file is not an error.
            asmCommand.rm(asmWalletFile);

            // Copy the cwallet to ASM root dir
            SystemCommand.ExecutionResult kscopyResult = asmCommand.kscopy(ssoFile, serverSeps);
            if (kscopyResult.getReturnCode() != 0) {
                // Expect error check ORA-27041
                if (kscopyResult.getOutput().contains("ORA-27041")) {
                    try {
                        // Manual change permission to 640
                        Set<PosixFilePermission> perms = Set.of(PosixFilePermission.OWNER_READ,
                                PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_READ);
                        Files.setPosixFilePermissions(cwalletPath, perms);
                    } catch (IOException e) {
                        // Retry the copy anyway
                    } finally {
                        // Retry the copy, then set back the permissions
                        kscopyResult = asmCommand.kscopy(ssoFile, serverSeps);
                        Set<PosixFilePermission> perms = Set.of(PosixFilePermission.OWNER_READ,
                                PosixFilePermission.OWNER_WRITE);
                        try {
                            Files.setPosixFilePermissions(cwalletPath, perms);
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "Failed to set permissions back to 600 on " + cwalletPath);
                        }
                    }
                }
                // This check applies to the retried result when a retry happened, otherwise to the
                // first attempt.
                if (kscopyResult.getReturnCode() != 0) {
                    String message = String.format("Failed to execute asmcmd kscopy %s %s: %s", ssoFile, serverSeps, kscopyResult.getOutput());
                    throw Result.commandExecException(message);
                }
            }
        }
    }
}
