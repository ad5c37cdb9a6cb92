/*
 * Changes a protected database's VPC user password in two places, in a fixed order: first the
 * recovery service, through UpdateProtectedDatabaseStep against the cached endpoint and OCID, then
 * the local wallet. The nested Builder creates the workflow from a parsed command or from a
 * database unique name, and fills in its flags. run() takes its details from the database's
 * ProtectedDatabaseCache and uses the given password or generates one. A finally block zeroes its
 * char arrays whether or not the update succeeds.
 */
package oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.workflows.ProtectedDatabaseWorkflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.OnboardDatabaseStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.security.pki.OracleWallet;

/**
 * "configure database -password": gives the VPC user of the protected database a new password
 * (a generated one unless the caller hands one in), sends it to the recovery service and stores it
 * in the database's wallet under every alias the VPC user has there.
 */
public class ConfigureProtectedDatabase extends ProtectedDatabaseWorkflow<Void> {

    /**
     * Set by updatePassword() or, when a parsed command is present, by the -password flag. Without
     * it, run() only logs and returns.
     */
    private boolean updatePassword;
    /**
     * Only suppresses the log-file line in run(). It comes from the scheduled flag alone, so it
     * stays false for the database-name builder.
     */
    private boolean scheduled;
    private char[] password;

    private ConfigureProtectedDatabase(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_DATABASE, conn, ctx);
    }

    private ConfigureProtectedDatabase(String dbUniqueName, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_DATABASE, dbUniqueName, ctx);
    }

    /**
     * Holds the one instance it builds. Every setter writes straight into it, and build() returns
     * that same object rather than a new one.
     */
    public static class Builder extends oracle.dbtools.extension.rcv.workflows.Workflow.Builder<Builder> {
        private final ConfigureProtectedDatabase configureProtectedDatabase;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            configureProtectedDatabase = new ConfigureProtectedDatabase(conn, context);
        }

        public Builder(String dbUniqueName, ScriptRunnerContext context) {
            super(null, context);
            configureProtectedDatabase = new ConfigureProtectedDatabase(dbUniqueName, context);
        }

        public Builder updatePassword() {
            configureProtectedDatabase.updatePassword = true;
            return this;
        }

        /**
         * The password to set; without one a password is generated.
         */
        public Builder password(char[] password) {
            // Copied so the caller can wipe its own array. run() zeroes this copy when it
            // finishes.
            configureProtectedDatabase.password = password == null ? null : password.clone();
            return this;
        }

        @Override
        public ConfigureProtectedDatabase build() {
            ParsedCommand command = getParsedCommand();
            // With a parsed command, its flags decide both fields and replace anything set earlier
            // through updatePassword().
            if (command != null) {
                configureProtectedDatabase.updatePassword = command.isFlagSet(RCVOptions.Options.PASSWORD);
                configureProtectedDatabase.scheduled = command.isFlagSet(RCVOptions.Options.SCHEDULED);
            }
            return configureProtectedDatabase;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        if (!scheduled) {
            logger.info("Log file: " + logger.getLogFile());
        }
        if (!updatePassword) {
            logger.log(Level.INFO, "Nothing to configure: use -" + RCVOptions.Options.PASSWORD.name().toLowerCase() + ".");
            return null;
        }
        // Supplies the endpoint, OCID, VPC user name, wallet location and credential alias used
        // below.
        ProtectedDatabaseCache cache = FleetAgentContext.get(getDbUniqueName()).getProtectedDatabaseCache();
        // A further copy, so the finally block can zero newPassword the same way whether the
        // password came from the caller or the generator.
        char[] newPassword = password != null ? password.clone() : OnboardDatabaseStep.generateRandomPassword();
        try {
            logger.log(Level.FINE, "Updating the VPC user password of " + cache.getOcid());
            // The service is updated before the wallet. If this step throws, the wallet is not
            // touched and the finally block still wipes both arrays.
            new UpdateProtectedDatabaseStep(cache.getEndpoint(), cache.getOcid(), logger)
                    .password(newPassword)
                    .run();
            storeInWallet(cache, newPassword, logger);
            logger.log(Level.INFO, "Updated the password of VPC user " + cache.getVpcUserName() + ".");
        } finally {
            Arrays.fill(newPassword, '\0');
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
        return null;
    }

    /**
     * Writes nothing when the wallet location or VPC user is unknown. Otherwise every alias the
     * wallet already holds for that user gets the new credential. The cached credential alias is
     * used only when the wallet holds none; with neither, the list is empty and nothing is
     * written.
     */
    private static void storeInWallet(ProtectedDatabaseCache cache, char[] newPassword, WorkflowLogger logger) {
        String walletLocation = cache.getWalletLocation();
        String vpcUserName = cache.getVpcUserName();
        if (walletLocation == null || vpcUserName == null) {
            logger.log(Level.FINE, "No wallet or VPC user known; the new password is not stored.");
            return;
        }
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        // Copied into an ArrayList so the fallback alias can be added whatever kind of list the
        // wallet call returns.
        List<String> aliases = new ArrayList<>(WalletManager.getAliasesForUser(wallet, vpcUserName));
        if (aliases.isEmpty() && cache.getCredentialAlias() != null) {
            aliases.add(cache.getCredentialAlias());
        }
        // One secret serves every alias and is closed by try-with-resources after the loop.
        try (TextSecret secret = Secrets.instance().of(newPassword, true)) {
            for (String alias : aliases) {
                WalletManager.addCredential(wallet, vpcUserName, secret, alias);
            }
        }
    }
}
