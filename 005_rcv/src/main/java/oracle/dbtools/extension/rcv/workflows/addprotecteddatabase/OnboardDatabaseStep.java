/*
 * Onboards the connected database to the Recovery Service as a protected database or, in dry-run
 * mode, only checks that it could be onboarded. run() first reads the per-database cache: with a
 * cached OCID it fetches the resource, then skips it when Active or Updating, or cancels a
 * scheduled deletion. Otherwise it calls the create API, and on a 409 duplicate it parses the
 * existing OCID from the error text and pushes the password through the import workflow. Outside
 * dry run it then waits for the Active state and stores the VPC user's credentials in a local
 * wallet. The VPC password is one shared TextSecret field: setVpcPassword replaces it and run
 * closes it on exit.
 */
package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.CreateProtectedDatabaseDetails;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnetInput;
import com.oracle.bmc.recovery.responses.CancelProtectedDatabaseDeletionResponse;
import com.oracle.bmc.recovery.responses.CreateProtectedDatabaseResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVGrammar;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.DatabaseUser;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.SystemType;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.models.oci.OCISystem;
import oracle.dbtools.extension.rcv.oci.OCIUtils;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.workflows.ImportProtectedDatabase;
import oracle.dbtools.extension.rcv.workflows.RemoveSchedule;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Status;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class OnboardDatabaseStep implements Step<OnboardDatabaseStep.OnboardDatabaseResult> {
    private Connection conn;
    private String dbUniqueName;
    private RecoveryClientManager recoveryClientManager;
    private WorkflowLogger logger;
    /**
     * Owned copy of the VPC password. A null, absent or zero-length secret counts as missing, and
     * then a password is generated or read from the wallet.
     */
    private TextSecret vpcPassword;
    private UserDefinedInput userDefinedInput;
    private boolean dryRun;
    private FleetAgentContext fleetAgentContext;
    private final ScriptRunnerContext scriptRunnerContext;
    /**
     * Set by the cached lookup or by creation. It stays null after the 409 duplicate path until
     * verifyLifecycleState fetches it by the cached OCID.
     */
    private ProtectedDatabase protectedDatabase;

    public OnboardDatabaseStep(Connection conn, UserDefinedInput userDefinedInput,
                               WorkflowLogger logger, ScriptRunnerContext scriptRunnerContext) {
        this.conn = conn;
        this.logger = logger;
        this.vpcPassword = ownPassword(userDefinedInput.getPassword());
        this.userDefinedInput = userDefinedInput;
        this.dryRun = userDefinedInput.getDryRun();
        // The unique name read from the connection selects the FleetAgentContext, so every cache
        // read and write below is scoped to this one database.
        this.dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
        this.fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        this.scriptRunnerContext = scriptRunnerContext;

        // An endpoint given by the user wins over the cached one, and
        // onboardDatabaseIfNotOnboarded later writes it into the cache for reuse.
        String endpoint = userDefinedInput.getEndpoint();
        if (endpoint == null) {
            endpoint = fleetAgentContext.getProtectedDatabaseCache().getEndpoint();
        }
        this.recoveryClientManager = new RecoveryClientManager(endpoint, logger.getLogger());
    }

    /**
     * Pairs the step's Result with the protected database, which can be null, for example after
     * the 409 path or a dry-run duplicate.
     */
    public static class OnboardDatabaseResult {
        private Result result;
        private ProtectedDatabase protectedDatabase;

        public OnboardDatabaseResult(Result result, ProtectedDatabase protectedDatabase) {
            this.result = result;
            this.protectedDatabase = protectedDatabase;
        }

        /**
         * @return the result
         */
        public Result getResult() {
            return result;
        }

        /**
         * @return the protectedDatabase
         */
        public ProtectedDatabase getProtectedDatabase() {
            return protectedDatabase;
        }
    }


    @Override
    public OnboardDatabaseResult run() {
        try {
            OnboardDatabaseResult onboardDatabaseResult = onboardDatabaseIfNotOnboarded();
            // verifyLifecycleState must come before savePassword, because it makes sure
            // protectedDatabase is non-null and Active before savePassword reads its VPC user name
            // and id.
            if (!dryRun) {
                verifyLifecycleState();
                savePassword();
            }
            return onboardDatabaseResult;
        } finally {
            // Runs even when a Result error is thrown, so the password secret never outlives the
            // step.
            closeVpcPassword();
        }
    }

    private OnboardDatabaseResult onboardDatabaseIfNotOnboarded() {
        if (dryRun) {
            logger.info("Checking if database is ready to be onboarded to Recovery service");
        } else {
            logger.info("Onboarding database to Recovery Service");
        }

        // Check if db is already onboarded
        ProtectedDatabaseCache cache = fleetAgentContext.getProtectedDatabaseCache();
        // Saved so that importVpcPassword and savePassword, which read the endpoint from the
        // cache, use the user's endpoint.
        if (userDefinedInput.getEndpoint() != null) {
            cache.setEndpoint(userDefinedInput.getEndpoint());
        }

        // Cleared only when a scheduled deletion is cancelled successfully; every other path goes
        // on to the create call.
        boolean callCreateProtectedDbAPI = true;

        // check for cached ocid
        if (cache.getOcid() != null) {
            // verify if still onboarded
            try {
                protectedDatabase = recoveryClientManager.getProtectedDatabase(cache.getOcid());
            } catch (BmcException e) {
                logger.getLogger().log(Level.FINE, "Failed to get protected database.", e);
                // A failed lookup of a cached OCID aborts the step rather than falling back to
                // creating a new resource.
                throw Result.rcvGetProtectedDatabaseError(cache.getOcid(), e);
            }

            // States other than Active, Updating and DeleteScheduled fall through with the flag
            // still true, so a new resource is requested.
            LifecycleState state = protectedDatabase.getLifecycleState();

            // Return if active or updating
            if (state.equals(LifecycleState.Active) || state.equals(LifecycleState.Updating)) {
                Result result = new Result(Status.SKIPPED, "Database is already onboarded to Recovery Service.");
                // TODO: Update metadata?
                return new OnboardDatabaseResult(result, protectedDatabase);
            }
            // If delete scheduled, cancel delete if not dry run
            else if (state.equals(LifecycleState.DeleteScheduled)) {
                // Dry run never cancels the deletion; it reports SKIPPED with instructions that
                // name the add-database subcommand and the validate option.
                if (dryRun) {
                    String message = String.format(
                        "This database is already onboarded to Recovery Service but it is scheduled for deletion. Please rerun %s without the %s option "
                        + "to cancel the deletion, or wait until it is deleted to create a new protected database resource.",
                        RCVGrammar.Base.RCV + " " + RCVCommand.SubCommand.ADD_DATABASE, RCVOptions.Options.VALIDATE);
                    return new OnboardDatabaseResult(new Result(Status.SKIPPED, message), protectedDatabase);
                }
                // try to cancel delete
                try {
                    CancelProtectedDatabaseDeletionResponse response = recoveryClientManager.cancelProtectedDatabaseDeletion(cache.getOcid());
                    logger.log(Level.FINE, response.toString());

                    // run remove schedule
                    RemoveSchedule removeSchedule = new RemoveSchedule.Builder(conn, scriptRunnerContext, Collections.singletonList(JobType.REMOVE_METADATA_DIR)).build();
                    removeSchedule.run();

                    callCreateProtectedDbAPI = false;
                } catch (BmcException e) {
                    logger.log(Level.FINE, e.getMessage());

                    // clear cache and recreate
                    cache.clearCache();
                }
            }

        }

        if (callCreateProtectedDbAPI) {
            // Onboard protected db
            try {
                if (isPasswordMissing(vpcPassword)) {
                    // The generated password is also the one that savePassword later writes to the
                    // wallet, so the resource and the wallet agree.
                    setVpcPassword(generateRandomPassword());
                }
                // The API gets a copy that is erased in the finally block, while the shared secret
                // stays open for the import and wallet steps.
                char[] onboardingPassword = copyPasswordChars(vpcPassword);
                try {
                    protectedDatabase = onboardProtectedDatabase(conn, userDefinedInput, onboardingPassword);
                } finally {
                    TextSecret.erase(onboardingPassword);
                }

                // The dry-run flag is passed to the client manager through
                // onboardProtectedDatabase; reaching here counts as SUCCESS without touching the
                // cache.
                if (dryRun) {
                    logger.log(Level.INFO,"Database is ready to be onboarded to Recovery Service.");
                    return new OnboardDatabaseResult(new Result(Status.SUCCESS), protectedDatabase);
                }

                // save protected dbId
                if (protectedDatabase != null) {
                    cache.setOcid(protectedDatabase.getId());
                }

            } catch (BmcException e) {
                logger.log(Level.FINE, e.getMessage());

                // if conflict, check if because of duplicate
                if (e.getStatusCode() == 409 && (e.getServiceCode().equalsIgnoreCase("IncorrectState") || e.getServiceCode().equalsIgnoreCase("Conflict"))) {

                    // check if already onboarded to this compartment.
                    // parse ocid from exception message
                    String ocid = null;
                    // First form: same compartment. Group 1 is the OCID, lazily captured up to the
                    // first whitespace after it, so a message with nothing after the OCID does not
                    // match.
                    String regex = "This database is already being protected by Autonomous Recovery Service in this compartment by protected database (.*?)\\s";
                    // Second form: another compartment. Group 1 is stored as the cache's
                    // compartment id and group 2 is the OCID.
                    String regex2 = "This database is already being protected by Autonomous Recovery Service in the (.*?) compartment by protected database (.*?)\\s";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(e.getMessage());
                    if (matcher.find()) {
                        ocid = matcher.group(1);
                    } else {
                        pattern = Pattern.compile(regex2);
                        matcher = pattern.matcher(e.getMessage());
                        if (matcher.find()) {
                            ocid = matcher.group(2);
                            cache.setCompartmentId(matcher.group(1));
                        }
                    }

                    // import protected database with provided ocid
                    if (ocid != null) {
                        cache.setOcid(ocid);

                        // Dry run only records the found OCID and reports SKIPPED;
                        // protectedDatabase may still be null or hold an earlier lookup.
                        if (dryRun) {
                            cache.save();

                            logger.log(Level.INFO, "Database is already onboarded.");
                            return new OnboardDatabaseResult(new Result(Status.SKIPPED), protectedDatabase);
                        }

                        logger.log(Level.FINE, "Found existing protected database. Updating VPC password");

                        // Pushes the current password, which may have been generated above, to the
                        // existing resource so that it matches what savePassword stores.
                        importVpcPassword(ocid, cache.getEndpoint());
                    } else {
                        Workflow.logException(e, logger.getLogger());
                        // With no OCID in the message, the duplicate cannot be adopted; MSG1 is
                        // chosen for dry run and MSG2 otherwise.
                        throw Result.apdOnboardDbError(RcvMessages.format(dryRun ? "APD_ONBOARD_DB_ERROR_MSG1" : "APD_ONBOARD_DB_ERROR_MSG2"));
                    }
                } else {
                    // Other error
                    String error;
                    if (dryRun) {
                        error = RcvMessages.format("APD_ONBOARD_DB_ERROR_MSG1");
                    } else {
                        error = RcvMessages.format("APD_ONBOARD_DB_ERROR_MSG2");
                    }
                    Workflow.logException(e, logger.getLogger());
                    throw Result.apdOnboardDbError(error);
                }
            }

            // A 409 with a matching OCID also ends here, reporting SUCCESS with a null
            // protected database; verifyLifecycleState then uses the cached OCID.
            return new OnboardDatabaseResult(new Result(Status.SUCCESS), protectedDatabase);
        } else {
            // Reached only after a cancelled deletion; the resource fetched earlier was
            // DeleteScheduled, so verifyLifecycleState waits for it to become Active.
            return new OnboardDatabaseResult(new Result(Status.SKIPPED), protectedDatabase);
        }

    }

    /**
     * Check if protected database is active after creating
     */
    private void verifyLifecycleState() {
        logger.log(Level.INFO, "Verifying lifecycle state");

        ProtectedDatabaseCache cache = fleetAgentContext.getProtectedDatabaseCache();
        String ocid = cache.getOcid();

        if (this.protectedDatabase == null) {
            // After the 409 path only the cached OCID is known; if that is null too, a
            // NullPointerException is thrown here.
            Objects.requireNonNull(ocid);
            this.protectedDatabase = recoveryClientManager.getProtectedDatabase(cache.getOcid());
        }

        if (!this.protectedDatabase.getLifecycleState().equals(LifecycleState.Active)) {
            // wait for protected database create
            try {
                // The wait uses the cached OCID, which creation, the 409 path or the earlier
                // lookup have set by now.
                this.protectedDatabase = recoveryClientManager.waitForProtectedDatabaseUpdate(ocid, 1200, 20);
            } catch (BmcException e) {
                Workflow.logException(e, logger.getLogger());
                throw Result.apdLifecycleGetStatusError(ocid);
            }
            
            LifecycleState lifeCycleState = this.protectedDatabase.getLifecycleState();
            // Still Creating after the wait is reported as a timeout; any other non-Active state
            // is a lifecycle error that lists Active and Creating as the expected states.
            if (lifeCycleState.equals(LifecycleState.Creating)) {
                throw Result.addResourceLifecycleStatusTmt("protected database");
            } else if (!lifeCycleState.equals(LifecycleState.Active)) {
                logger.log(Level.FINE, this.protectedDatabase.toString());
                throw Result.verifyLifecycleStatusError("protected database", lifeCycleState.getValue(), LifecycleState.Active.toString(), LifecycleState.Creating.toString());
            }
        }
    }

    /**
     * Save VPC user and password in local wallet after creating protected
     * database.
     */
    private void savePassword() {
        String vpcUserName = this.protectedDatabase.getVpcUserName();
        fleetAgentContext.getProtectedDatabaseCache().setVpcUserName(vpcUserName);

        // generate vpc user wallet
        String walletLocation = fleetAgentContext.getProtectedDatabaseCache().getWalletLocation();
        // The wallet lives at the cache's wallet location, shared with any other database that
        // uses the same directory.
        OracleWallet wallet = WalletManager.createWallet(walletLocation);

        try {
            // check for existing credentials
            String dbrsAlias = ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, "DBRS");
            boolean walletHasDbrsAlias = false;
            // If this database's alias already exists for the VPC user, nothing is written and any
            // password given by the user is not stored.
            List<String> aliases = WalletManager.getAliasesForUser(wallet, vpcUserName);
            for (String alias : aliases) {
                if (alias.equalsIgnoreCase(dbrsAlias)) {
                    walletHasDbrsAlias = true;
                    break;
                }
            }

            // store credentials
            if (!walletHasDbrsAlias) {
                // check to see if wallet already has credentials from related db
                if (!aliases.isEmpty()) {
                    // Other aliases for this user mean a related database already stored a secret;
                    // it is reused only when no password was given, otherwise the given one is
                    // stored.
                    if (isPasswordMissing(vpcPassword)) {
                        char[] secret = WalletManager.getSecretForUser(wallet, vpcUserName);
                        setVpcPassword(secret);
                    }
                } else if (isPasswordMissing(vpcPassword)) {
                    // generate password if needed and push it to the existing protected database
                    setVpcPassword(generateRandomPassword());
                    importVpcPassword(this.protectedDatabase.getId(), fleetAgentContext.getProtectedDatabaseCache().getEndpoint());
                }

                DatabaseUser user = new DatabaseUser(vpcUserName, vpcPassword);
                // Stored under this database's alias, so a later run finds walletHasDbrsAlias true
                // and skips this block.
                user.storePassword(walletLocation, dbrsAlias);
            }

        } catch (IOException | OracleSecretStoreException e) {
            Workflow.logException(e, logger.getLogger());
            // Any IO or secret-store failure becomes a wallet error that names the wallet
            // location.
            throw Result.apdVpcUserWalletError(walletLocation);
        }
    }

    /**
     * Pushes the current VPC password to the protected database with the given OCID by running
     * the import workflow. The workflow gets a copy of the password, erased afterwards.
     */
    private void importVpcPassword(String ocid, String endpoint) {
        // need to make copy of secure password
        char[] importPassword = copyPasswordChars(vpcPassword);
        try {
            ImportProtectedDatabase importWf = new ImportProtectedDatabase.Builder(null, null, ocid)
                    .password(importPassword)
                    .endpoint(endpoint)
                    .build();
            importWf.setLogger(logger);
            // runWithLock runs the import workflow, and any error it throws passes through to the
            // caller after the copy is erased.
            importWf.runWithLock();
        } finally {
            TextSecret.erase(importPassword);
        }
    }

    private ProtectedDatabase onboardProtectedDatabase(Connection conn, UserDefinedInput input, char[] vpcPassword) {
        CreateProtectedDatabaseDetails createProtectedDatabaseDetails = createProtectedDatabaseDetails(conn, input, vpcPassword);

        // The input's own dry-run flag is forwarded; the request ids are logged only when the
        // response carries a work request id.
        CreateProtectedDatabaseResponse response = recoveryClientManager.onboardProtectedDatabase(createProtectedDatabaseDetails, input.getDryRun());
        String workRequestId = response.getOpcWorkRequestId();
        if (workRequestId != null) {
            logger.log(Level.FINE, "OPC request ID: " + response.getOpcRequestId());
            logger.log(Level.FINE, "OPC Work Request ID: " + workRequestId);
        }

        return response.getProtectedDatabase();
    }

    /**
     * Generate a random password of 15 characters drawn from letters, digits and "#_-".
     * 
     * @return A randomly generated password
     */
    public static char [] generateRandomPassword() {
        // Eight characters come first: two rounds over the four sets, each placed at a free random
        // slot. The other seven come from the 65-character union (3+26+26+10), so the 15-character
        // result always has at least two characters of each set.
        int length=15;
        char[] passwordChars = new char[length];
        
        String specialChars="#_-";
        String upperCaseChars="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String lowerCaseChars=upperCaseChars.toLowerCase();
        String numbers="0123456789";
        
        String [] charTypes = new String[] {specialChars,upperCaseChars,lowerCaseChars,numbers};
        
        String allChars=specialChars+upperCaseChars+lowerCaseChars+numbers;
        // strong random number generator
        SecureRandom random=new SecureRandom();
        // two chars of each type at random free positions
        for (int i=0;i<2;i++) {
            for (String s:charTypes) {
                int position = random.nextInt(length);
                // A zero char marks a free slot; a new array is zero-filled and no set contains
                // it, so the retry ends once an unused position is drawn.
                while (passwordChars[position] != 0 ) {
                    position= random.nextInt(length);
                }
                passwordChars[position]=s.charAt(random.nextInt(s.length()));
            }
        }
        // fill remaining characters
        for (int i=0;i<passwordChars.length;i++)
            if (passwordChars[i]==0) {
                passwordChars[i]=allChars.charAt(random.nextInt(allChars.length()));
            }
               
        return passwordChars;
    }
    
    static TextSecret ownPassword(char [] password) {
        // A null password stays null, which isPasswordMissing treats as missing.
        return (password == null)?null:Secrets.instance().of(password, false);
    }
    
    static char [] copyPasswordChars(TextSecret password) {
        // The clone is made inside map, so the caller gets its own array and may erase it without
        // affecting the secret.
        return (password == null)?null:password.map(chars -> chars.clone());
    }
    
    static boolean isPasswordMissing(TextSecret password) {
        // Missing means null, not present, or present but zero length.
        return password == null ||!password.isPresent() || password.map(chars -> chars.length == 0);
    }
    
    void setVpcPassword(char [] password) {
        // The old secret is closed before it is replaced, so no earlier password stays open.
        closeVpcPassword();
        vpcPassword=ownPassword(password);
    }
    
    void closeVpcPassword() {
        if (vpcPassword != null) {
            vpcPassword.close();
            // Nulling the field makes repeated calls harmless and makes isPasswordMissing report
            // true afterwards.
            vpcPassword=null;
        }
    }

    /**
     * Builds the create request from the connection and user input. Optional fields are set only
     * when a value exists, apart from databaseId, which is set whenever running in OCI.
     */
    public static CreateProtectedDatabaseDetails createProtectedDatabaseDetails(Connection conn, UserDefinedInput input, char[] vpcPassword) {
        Database database = RCVCommandBase.getDatabase(conn);
        GlobalMetadata globalMetadata = GlobalMetadata.load();

        String dbUniqueName = database.getDbUniqueName();
        String dbStatus = DatabaseUtils.getDatabaseStatus(conn);

        String displayName = input.getDisplayName();
        if (displayName == null) {
            // With no display name given, the database unique name is used.
            displayName = dbUniqueName;
        }

        // Add tags
        Map<String, String> tags = Map.of("rcvManagementType", "FLEET_AGENT_MANAGED", 
                "rcvDbName", DatabaseUtils.getDbName(conn), "rcvDbIdentifier", DatabaseUtils.getDbId(conn));

        // set rcv subnet(s)
        List<RecoveryServiceSubnetInput> subnetList = new ArrayList<RecoveryServiceSubnetInput>();
        // Each subnet id becomes one RecoveryServiceSubnetInput, in input order.
        for (String id : input.getRecoveryServiceSubnets())
            subnetList.add(RecoveryServiceSubnetInput.builder().recoveryServiceSubnetId(id).build());

        CreateProtectedDatabaseDetails.Builder builder = CreateProtectedDatabaseDetails.builder()
                .displayName(displayName)
                .dbUniqueName(dbUniqueName)
                .password(new String(vpcPassword))
                .protectionPolicyId(input.getProtectionPolicy())
                .recoveryServiceSubnets(subnetList)
                .compartmentId(input.getCompartmentId())
                .freeformTags(tags);

        // Set defined tags if input
        if (input.getDefinedTags() != null && !input.getDefinedTags().isEmpty()) {
            builder = builder.definedTags(input.getDefinedTags());
        }

        // Set database size if db is open
        if (dbStatus.equalsIgnoreCase("OPEN")) {
            int dbSize = DatabaseUtils.getDbSize(conn);
            builder = builder.databaseSizeInGBs(dbSize);
        }

        // Set override values if user-defined
        if (input.getCompressionRatio() != null) {
            builder = builder.compressionRatio(input.getCompressionRatio());
        }
        if (input.getChangeRate() != null) {
            builder = builder.changeRate(input.getChangeRate());
        }

        // Set databaseId
        if (globalMetadata.inOCI()) {
            SystemType systemType = globalMetadata.getSystemType();

            String databaseId = input.getDatabaseId();
            // A user-given database id wins; otherwise it is looked up by unique name, only for
            // system types whose databases are managed by OCI.
            if (databaseId == null && systemType.databasesManagedByOCI()) {
                Optional<OCISystem> ociSystem = OCIUtils.getOCISystem(systemType);
                if (ociSystem.isPresent()) {
                    databaseId = ociSystem.get().getDatabaseOcid(dbUniqueName);
                }
            }

            // Set even when it is still null, as long as the metadata says the database runs in
            // OCI.
            builder.databaseId(databaseId);
        }

       return builder.build();
    }

}
