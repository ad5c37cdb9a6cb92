/*
 * Imports an existing recovery-service protected database onto this host. It looks the database up
 * in OCI by id and refreshes the local config bundle. verifyDatabase then checks the state and
 * cached OCID, and the metadata is copied to the SSH hosts. Next the tnsnames configuration is
 * updated and the wallet is checked for working VPC credentials. Finally ConfigureRMAN runs. The
 * Builder takes id and endpoint either from parsed command options or from explicit arguments. The
 * optional new VPC password is held as a TextSecret owned by the instance, and run closes it on
 * every exit path.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.DatabaseUser;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.FullDatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.OnboardDatabaseStep;
import oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase.ConfigureProtectedDatabase;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateConfigurationStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.security.pki.OracleWallet;

/**
 * Workflow with no result value: run returns null on success and signals failure only by throwing.
 */
public class ImportProtectedDatabase extends Workflow<Void> {

    /**
     * OCID of the protected database to import; run passes it to getProtectedDatabase and to the
     * config-bundle download.
     */
    private String id;
    /**
     * Optional endpoint; when null, run uses the RecoveryClientManager constructor without an
     * endpoint and leaves the cached endpoint unchanged.
     */
    private String endpoint;
    /**
     * Password to set for the VPC user when the wallet lacks usable credentials; when absent, a
     * random one is generated at that point.
     */
    private TextSecret newVpcPassword;

    private ImportProtectedDatabase(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.IMPORT_DATABASE, conn, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private ImportProtectedDatabase importProtectedDatabase;

        /**
         * Command-driven construction; id and endpoint are read from the command's options in
         * build, not here.
         */
        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            importProtectedDatabase = new ImportProtectedDatabase(conn, context);
        }

        /**
         * Programmatic construction with a known OCID; build overwrites id and endpoint only when
         * getParsedCommand returns non-null.
         */
        public Builder(Connection conn, ScriptRunnerContext context, String protectedDatabaseId) {
            super(conn, context);
            importProtectedDatabase = new ImportProtectedDatabase(conn, context);
            importProtectedDatabase.id = protectedDatabaseId;
        }

        public Builder endpoint(String endpoint) {
            importProtectedDatabase.endpoint = endpoint;
            return this;
        }

        /**
         * Goes through setNewVpcPassword, so calling this twice closes the first secret before
         * holding the second.
         */
        public Builder password(char[] password) {
            importProtectedDatabase.setNewVpcPassword(password);
            return this;
        }

        @Override
        public ImportProtectedDatabase build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                importProtectedDatabase.id = (String) command.getOptionValue(RCVOptions.Options.ID);
                importProtectedDatabase.endpoint = (String) command.getOptionValue(RCVOptions.Options.ENDPOINT);
            }
            return importProtectedDatabase;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        try {
            WorkflowLogger logger = getLogger();
            logger.log(Level.INFO, "Log file: " + logger.getLogFile());
            RecoveryClientManager recoveryClientManager;
            if (endpoint != null) {
                recoveryClientManager = new RecoveryClientManager(endpoint, logger.getLogger());
            } else {
                recoveryClientManager = new RecoveryClientManager(getLogger().getLogger());
            }
            boolean updateVpcPassword = false;
            ProtectedDatabase protectedDatabase = recoveryClientManager.getProtectedDatabase(id);
            // The unique name is lowercased so it matches the key used by FleetAgentContext and
            // DatabaseConfig lookups below.
            String dbUniqueName = protectedDatabase.getDbUniqueName().toLowerCase();

            FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
            ProtectedDatabaseCache cache = fleetAgentContext.getProtectedDatabaseCache();
            String walletLocation = cache.getWalletLocation();
            Path walletPath = Paths.get(walletLocation);

            // In case there's already metadata, the endpoint will only be specified if it's different or it's an import.
            if (endpoint != null) {
                cache.setEndpoint(endpoint);
            }
            // The endpoint may be null here; the download receives whatever the caller supplied.
            ConfigurationManager.downloadAndUnzipConfigBundle(endpoint, id, fleetAgentContext.getTnsAdmin());

            // Throws on an OCID conflict, a Deleted or Deleting state, or a failed deletion
            // cancel; in each case no later step runs.
            verifyDatabase(protectedDatabase, cache, recoveryClientManager);

            /*
             * this will be successful only if there are already dbconfig files on this host and will copy the metadata
             * to the remote hosts otherwise, they will get copied by configure-rman
             */
            Optional<FullDatabaseConfig> dbConfigOptional = FullDatabaseConfig.getDatabaseConfig(DatabaseConfig.getOracleHome(dbUniqueName), dbUniqueName);
            // Each SSH host receives the metadata file at the same path it has locally.
            if (dbConfigOptional.isPresent()) {
                String metadataFile = cache.getMetadataFile();
                FullDatabaseConfig dbConfig = dbConfigOptional.get();
                List<SshHelper> sshConnections = dbConfig.getSshConnections();
                for (SshHelper sshConnection : sshConnections) {
                    sshConnection.copy(metadataFile, metadataFile);
                }
            }

            // Iterate through the list of connection instances and update the tnsnames.ora file for each of them.
            UpdateConfigurationStep updateConfigurationStep = new UpdateConfigurationStep(dbUniqueName, id, logger);
            updateConfigurationStep.run();

            String vpcUserName = protectedDatabase.getVpcUserName();
            // Three outcomes: the user is present and authenticates, so nothing is updated; the
            // user is present but gets ORA-01017, or is absent, so the password is updated; there
            // is no wallet directory, so it is created and the password is updated.
            if (Files.exists(walletPath)) {
                OracleWallet wallet = WalletManager.createWallet(walletLocation);
                if (WalletManager.walletContainsUser(wallet, vpcUserName)) {
                    List<String> vpcAliases = WalletManager.getAliasesForUser(wallet, vpcUserName);
                    // The user exists under other aliases; its stored secret is re-saved under the
                    // cache's alias so the connection test below can use that alias.
                    if (!vpcAliases.contains(cache.getCredentialAlias())) {
                        char[] password = WalletManager.getSecretForUser(wallet, vpcUserName);
                        try (TextSecret vpcPassword = Secrets.instance().of(password, false)) {
                            DatabaseUser vpcUser = new DatabaseUser(protectedDatabase.getVpcUserName(), vpcPassword);
                            vpcUser.storePassword(wallet, cache.getCredentialAlias());
                        }
                    }

                    try {
                        // A trial connection through the wallet alias. Only a cause message
                        // containing ORA-01017, invalid username/password, triggers an update; any
                        // other failure is swallowed and the existing credentials are kept.
                        Connection conn = FleetEngine.getEngineConnection(fleetAgentContext.getTnsAdmin(), cache.getWalletLocation(), cache.getCredentialAlias());
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (Exception e) {
                        if (e.getCause() != null) {
                            if (e.getCause().getMessage().contains("ORA-01017")) {
                                updateVpcPassword = true;
                            }
                        }
                    }
                } else {
                    // The VPC user has no entry in the wallet, so a password must be set.
                    updateVpcPassword = true;
                }
            } else {
                try {
                    Files.createDirectories(walletPath);
                } catch (IOException e) {
                    String.format("Failed to create wallet %s: %s", walletLocation, e.getMessage());
                }
                // A new wallet directory holds no credentials, so an update is always needed here.
                updateVpcPassword = true;
            }

            if (updateVpcPassword) {
                // Covers null, non-present, and zero-length secrets, as decided by
                // isPasswordMissing.
                if (isPasswordMissing(newVpcPassword)) {
                    setNewVpcPassword(OnboardDatabaseStep.generateRandomPassword());
                }
                // The configure step gets its own copy of the characters; the finally block erases
                // that copy whether or not the step succeeds.
                char[] passwordChars = copyPasswordChars(newVpcPassword);
                try {
                    ConfigureProtectedDatabase configureProtectedDatabase = new ConfigureProtectedDatabase.Builder(dbUniqueName, getContext())
                            .updatePassword()
                            .password(passwordChars)
                            .build();
                    // Quiet logger keeps the nested workflow's output out of this workflow's log
                    // stream.
                    configureProtectedDatabase.setLogger(getQuietLogger());
                    configureProtectedDatabase.run();
                } finally {
                    TextSecret.erase(passwordChars);
                }
            } else {
                logger.log(Level.FINE, "Vpc credentials already exist in the wallet for this database. Not updating password.");
            }

            // Call the ConfigureRMAN workflow
            ConfigureRMAN configureRMAN = new ConfigureRMAN.Builder(dbUniqueName, 0, "wallet_location", walletLocation)
                    .fetchLatestConfig(false).build();
            configureRMAN.setLogger(getQuietLogger());
            configureRMAN.run();
            return null;
        } finally {
            // Closing here means the held password cannot be reused after run, even when a step
            // threw.
            closeNewVpcPassword();
        }
    }

    /**
     * Null maps to null, so callers can treat "no password supplied" uniformly.
     */
    static TextSecret ownPassword(char[] password) {
        return password == null ? null : Secrets.instance().of(password, false);
    }

    /**
     * Returns a fresh clone each call; the caller owns the array and must erase it.
     */
    static char[] copyPasswordChars(TextSecret password) {
        return password == null
                ? null
                : password.map(chars -> chars.clone());
    }

    /**
     * Treated as missing when the secret is null, not present, or holds zero characters, so an
     * empty password leads to a generated one.
     */
    static boolean isPasswordMissing(TextSecret password) {
        return password == null
                || !password.isPresent()
                || password.map(chars -> chars.length == 0);
    }

    /**
     * Closes any previously held secret first, so replacing a password never leaves an older
     * secret open.
     */
    void setNewVpcPassword(char[] password) {
        closeNewVpcPassword();
        newVpcPassword = ownPassword(password);
    }

    /**
     * Same ownership rule as copyPasswordChars: the caller must erase the returned array.
     */
    char[] copyNewVpcPasswordChars() {
        return copyPasswordChars(newVpcPassword);
    }

    /**
     * Idempotent: after the first call the field is null, so repeated calls do nothing.
     */
    void closeNewVpcPassword() {
        if (newVpcPassword != null) {
            newVpcPassword.close();
            newVpcPassword = null;
        }
    }

    /*
     * Procedure: Verify Database
     *   1. Make sure the database is not in Deleted or Deleting state; cancel a scheduled deletion.
     *   2. Verify the ProtectedDatabaseId (OCID) in hosts matches with that on the OCI side.
     *   3. If the hosts contain old metadata (only deleting workflow deletes the metadata), incoming OCID should
     *      be the same as the one in the hosts.
     */
    public void verifyDatabase(ProtectedDatabase protectedDatabase, ProtectedDatabaseCache protectedDatabaseCache,
            RecoveryClientManager recoveryClientManager) {
        // The OCID conflict is checked before the lifecycle state. For example, cached OCID A and
        // incoming OCID B throw before OCI is contacted, leaving the cache untouched.
        WorkflowLogger logger = getLogger();
        LifecycleState state = protectedDatabase.getLifecycleState();
        String id = protectedDatabase.getId();

        String cachedOcid = protectedDatabaseCache.getOcid();
        // A null cached OCID means no prior metadata on this host, so any incoming id is accepted.
        if (cachedOcid != null) {
            if (!cachedOcid.equals(id)) {
                throw Result.conflictingProtectedDatabaseId(cachedOcid, id, protectedDatabaseCache.getMetadataFile());
            }
        }
        if (state.equals(LifecycleState.Deleted) || state.equals(LifecycleState.Deleting)) {
            throw Result.unsupportedOperation(RcvMessages.format("CANNOT_IMPORT_DELETED_DATABASE", state));
        } else if (state.equals(LifecycleState.DeleteScheduled)) {
            try {
                recoveryClientManager.cancelProtectedDatabaseDeletion(id);
            } catch (BmcException e) {
                logException(e, logger.getLogger());
                throw Result.ociSdkError(RcvMessages.format("FAILED_TO_CANCEL_DATABASE_DELETION", e.getMessage()), e);
            }
        }
        // Reached only after both checks pass; the cache is saved with the imported OCID and VPC
        // user name.
        protectedDatabaseCache.setOcid(id);
        protectedDatabaseCache.setVpcUserName(protectedDatabase.getVpcUserName());
        protectedDatabaseCache.save();
    }
}
