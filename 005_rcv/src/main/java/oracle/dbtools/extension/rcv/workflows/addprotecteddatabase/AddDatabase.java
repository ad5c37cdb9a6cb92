/*
 * Onboards Oracle databases to the Recovery Service. It handles either the single database behind
 * the current sysbackup connection, or several databases listed in a JSON config or found on the
 * host and picked at a prompt. run validates the options and chooses a mode. Each database to
 * onboard is handed to addSingleDatabaseWithLock, which takes a per-database file lock and runs an
 * ordered list of steps from generateSteps through MultiStepWorkflowExecutor. The connection list
 * and the set of remote nodes are shared across all databases in one run, and handleFailure uses
 * that list to save caches after an error. Auto-discovery keeps only databases whose onboarding
 * status, derived from the cached OCID, the service lifecycle state, RMAN config and scheduler
 * jobs, is neither COMPLETED nor FAILED.
 */
package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.Group;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVGrammar;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.RMANError;
import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJob;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJobs;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.BackupManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.AddSchedule;
import oracle.dbtools.extension.rcv.workflows.AddSysbackupUser;
import oracle.dbtools.extension.rcv.workflows.ConfigureAuthentication;
import oracle.dbtools.extension.rcv.workflows.EnableRealtimeRedo;
import oracle.dbtools.extension.rcv.workflows.MultiStepWorkflowExecutor;
import oracle.dbtools.extension.rcv.workflows.ProcessLock;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.RunChecks;
import oracle.dbtools.extension.rcv.workflows.ShowRMANConfig;
import oracle.dbtools.extension.rcv.workflows.Status;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateZRCVConfig;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.scheduler.SchedulerFile;
import oracle.dbtools.raptor.scheduler.job.Job;

/**
 * Perform an `add database` operation on current database.
 */
public class AddDatabase extends Workflow<Void> {
    /**
     * registerDatabase searches RMAN output for this exact text to decide whether a failed
     * registration may be retried, so the wording must match the output exactly.
     */
    private static final String ORA_12545_ERROR = "ORA-12545: Connect failed because target host or object does not exist";

    /**
     * Loaded when the workflow object is created and saved by handleFailure; saveMetadata does not
     * use this field and loads and saves a fresh copy instead.
     */
    private GlobalMetadata globalMetadata = GlobalMetadata.load();

    /**
     * List of onboarded database connection objects.
     * This is used to clean up database metadata operations on error.
     */
    private List<Connection> dbConnections = new ArrayList<>();

    /**
     * Set of remote nodes where authentication files have been copied.
     */
    private HashSet<String> remoteNodes = new HashSet<>();

    /**
     * Commands
     */
    private ParsedCommand command;
    // Indicates whether we are onboarding multiple databases
    private boolean onboardMultipleDatabases;

    /**
     * Used directly by runChecks, scheduleJobs and the onboarding step, while the other nested
     * workflows are built with getContext().
     */
    private ScriptRunnerContext ctx;

    /**
     * Private, so instances come only from Builder, which also sets the multi-database flag and
     * the logger before returning the object.
     */
    private AddDatabase(Connection conn, ScriptRunnerContext ctx, ParsedCommand command) {
        super(RCVCommand.SubCommand.ADD_DATABASE, conn, ctx);
        this.ctx = ctx;
        this.command = command;
    }

    /**
     * Builder for AddDatabase.
     */
    public static class Builder extends Workflow.Builder<Builder> {
        private AddDatabase addDatabase;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);

            // The workflow is created once here, so every build() call configures and returns this
            // same instance.
            addDatabase = new AddDatabase(conn, context, command);
        }

        @Override
        public AddDatabase build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                // Any one of three options turns on multi-database mode: the auto-discover flag, a
                // config file path, or the generate-config-only flag. If there is no parsed
                // command, the flag stays false and the single-database path is taken.
                addDatabase.onboardMultipleDatabases = command.isFlagSet(RCVOptions.Options.AUTO_DISCOVER)
                        || command.getOptionValue(RCVOptions.Options.CONFIG) != null
                        || command.isFlagSet(RCVOptions.Options.GENERATE_CONFIG_ONLY);
            }

            // Set logger
            String commonLogFile = LogManager.getLogFile(String.valueOf(RCVCommand.SubCommand.ADD_DATABASE));
            // This common log serves the whole run; addMultipleDatabases opens a separate log per
            // database for the step output.
            WorkflowLogger logger = LogManager.getLogger(commonLogFile);
            addDatabase.setLogger(logger);

            return addDatabase;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.logWithTs(Level.INFO, "Log file: " + logger.getLogFile());
        // Option conflicts are reported before the sysbackup check, so a bad option combination
        // fails even on a valid connection.
        checkOptions();
        Connection conn = getConnection();

        // If the user is not attempting to onboard multiple databases and didn't connect with
        // a connection with sysbackup privilege then we should throw an error.
        if (!onboardMultipleDatabases && !RCVCommandBase.isSysBackupConnection(conn)) {
            throw Result.invalidOptionException("You must either login to a database as a user with sysbackup privilege, use the -auto_discover flag to automatically register all databases to the Recovery Service, or use -config option to provide a JSON file with a list of databases you want to register to the Recovery Service.");
        }

        // If onboarding multiple databases ...
        if (onboardMultipleDatabases) {
            // If the user uses -config option, load all config from the json
            String configFile = (String) command.getOptionValue(RCVOptions.Options.CONFIG);
            // Config-file mode skips the Oracle home lookup, discovery, the database ID check and
            // the prompt. A sysbackup user is created for every entry before any database starts
            // onboarding.
            if (configFile != null) {

                // Load the input configs from the json file provided by the user
                List<InputConfig> inputConfigs = InputConfig.load(configFile);

                for (InputConfig inputConfig : inputConfigs) {
                    // Create sysbackup user for the database
                    AddSysbackupUser.createSysbackupUser(inputConfig, logger.getLogger());
                }

                addMultipleDatabases(inputConfigs);
                return null;
            }

            // An explicit Oracle home option wins over RCVCommandBase.getOracleHome. If both are
            // null, the command fails before any discovery is attempted.
            String oracleHome = (String) command.getOptionValue(RCVOptions.Options.ORACLE_HOME);
            if (oracleHome == null) {
                oracleHome = RCVCommandBase.getOracleHome();
                if (oracleHome == null) {
                    throw Result.missingOptionException("Please provide the path to an oracle home using -" + RCVOptions.Options.ORACLE_HOME);
                }
            }

            // Get a list of all databases on the host
            List<DatabaseConfig> databaseConfigs = DatabaseConfig.getAll(oracleHome);

            // Filter out database that are already onboarded or in the process of onboarding.
            // Auto discover mode only looks for non onboarded databases.
            List<DatabaseConfig> unregisteredDatabases = databaseConfigs.stream()
                    .filter(config -> {
                        try {
                            // A database stays in the list only for NOT_ONBOARDED or IN_PROGRESS.
                            // COMPLETED, which also covers databases being deleted, and FAILED are
                            // dropped. A lookup that throws drops the database instead of aborting
                            // discovery.
                            AddDatabaseWorkflowStatus status = getWorkflowStatus(config.getDbUniqueName());
                            return !status.equals(AddDatabaseWorkflowStatus.COMPLETED) &&
                                    !status.equals(AddDatabaseWorkflowStatus.FAILED);
                        } catch (Exception e) {
                            logger.getLogger().log(Level.WARNING, "Unable to determine database onboarding status for database " + config.getDbUniqueName() + ". Skipping database to continue with auto-discovery.", e);
                            return false;
                        }
                    })
                    .collect(Collectors.toList());

            // If there are no unregistered databases to onboard, let the user know
            if (unregisteredDatabases.isEmpty()) {
                logger.info("Could not find any unregistered databases on the system to onboard.");
                return null;
            }

            // The database ID option only makes sense for one database, so it is rejected when two
            // or more candidates remain. With exactly one candidate it passes into
            // CommandLineInput.
            if (unregisteredDatabases.size() > 1 && command.getOptionValue(RCVOptions.Options.DATABASE_ID) != null) {
                String error = String.format("-%s cannot be specified when onboarding multiple databases. Please remove this option and rerun the command.", RCVOptions.Options.DATABASE_ID);
                throw Result.invalidOptionException(error);
            }

            // If input databases are going to be used to generate a config file, do it and return. No database is onboarded.
            if (command.isFlagSet(RCVOptions.Options.GENERATE_CONFIG_ONLY)) {
                CommandLineInput input = new CommandLineInput(command);
                List<InputConfig> inputConfigs = AutoDiscoverDatabasesUtils.generateInputConfigs(unregisteredDatabases, input);

                // Only a single-entry result is checked here: a null library or the literal text
                // "null" (compared case-insensitively) fails at once. With several entries,
                // missing libraries are written into the JSON unchanged and are rejected later in
                // addMultipleDatabases.
                if (inputConfigs.size() == 1 && (inputConfigs.get(0).getSbtLibrary() == null || inputConfigs.get(0).getSbtLibrary().equalsIgnoreCase("null"))) {
                    String error = String.format("Failed to find libra.so. Please provide it using '%s %s ... -%s </path/to/libra.so>'.", RCVGrammar.Base.RCV.name().toLowerCase(), RCVCommand.SubCommand.ADD_DATABASE.name().toLowerCase(), RCVOptions.Options.SBT_LIBRARY.name().toLowerCase());
                    throw new IllegalArgumentException(error);
                }

                // The name carries the current process ID, for example add_database.4242.json for
                // pid 4242, so two concurrent runs write different files in the agent base
                // directory.
                String jsonFile = String.join(File.separator, RCVCommandBase.getAgentBaseDirectory(), "add_database." + ProcessHandle.current().pid() + ".json");
                InputConfig.write(inputConfigs, jsonFile);
                logger.log(Level.INFO, "Created config JSON " + jsonFile);
                logger.log(Level.INFO, "You can onboard the databases in the JSON to the Recovery Service by running 'rcv add database -config " + jsonFile + "'");
                return null;
            }

            // A null result means the user entered q; an empty list cannot reach here because that
            // case already returned above.
            List<DatabaseConfig> selectedDatabases = promptForDatabasesToAdd(unregisteredDatabases);
            if (selectedDatabases == null) {
                return null;
            }

            CommandLineInput input = new CommandLineInput(command);
            // Config entries are built only for the selected databases, and sysbackup users are
            // created for them before onboarding starts.
            List<InputConfig> inputConfigs = AutoDiscoverDatabasesUtils.generateInputConfigs(selectedDatabases, input);

            for (DatabaseConfig dbConfig : selectedDatabases) {
                // Create sysbackup user for the selected database
                AddSysbackupUser.createSysbackupUser(dbConfig, logger.getLogger());
            }

            addMultipleDatabases(inputConfigs);
        } else {
            // else run addDatabase workflow for the single database we are on the host.
            Database db = RCVCommandBase.getDatabase(conn);
            // Get SSH connections to check if the single database and cluster node connections are working properly.
            db.getDatabaseMetadataCache().getSshConnections(logger.getLogger());
            CommandLineInput input = new CommandLineInput(command);
            // Single mode passes the workflow's common logger, while multi mode passes a logger
            // that writes to a per-database log file.
            addSingleDatabaseWithLock(input, conn, logger);
        }
        return null;
    }

    private void checkOptions() {
        // Without -config, the recovery service subnets option is required. With -config, both
        // auto-discover and generate-config-only are rejected as mutually exclusive with it.
        String config = (String) command.getOptionValue(RCVOptions.Options.CONFIG);
        if (config == null) {
            if (this.command.getOptionValue(RCVOptions.Options.RECOVERY_SERVICE_SUBNETS) == null) {
                throw Result.missingOptionException(
                        RcvMessages.format("WF_MISSING_REQUIRED_OPTION",
                                RCVOptions.Options.RECOVERY_SERVICE_SUBNETS.getName().toLowerCase()));
            }
        } else {
            if (this.command.isFlagSet(RCVOptions.Options.AUTO_DISCOVER)) {
                throw Result.invalidOptionException(
                        RcvMessages.format("WF_INVALID_MUTUALLY_EXCLUSIVE3",
                                RCVOptions.Options.CONFIG.getName().toLowerCase(),
                                RCVOptions.Options.AUTO_DISCOVER.getName().toLowerCase()));
            }
            if (this.command.isFlagSet(RCVOptions.Options.GENERATE_CONFIG_ONLY)) {
                throw Result.invalidOptionException(
                        RcvMessages.format("WF_INVALID_MUTUALLY_EXCLUSIVE3",
                                RCVOptions.Options.CONFIG.getName().toLowerCase(),
                                RCVOptions.Options.GENERATE_CONFIG_ONLY.getName().toLowerCase()));
            }
        }
    }

    private void addSingleDatabaseWithLock(UserDefinedInput input, Connection conn, WorkflowLogger logger) {
        String dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
        // The lock file sits in the database's own locks directory and is named after the
        // subcommand. Two processes onboarding the same db unique name therefore contend for one
        // file, while different databases never block each other.
        ProcessLock fl = new ProcessLock(String.join(File.separator, FleetAgentContext.get(dbUniqueName).getLocksDirectory(), RCVCommand.SubCommand.ADD_DATABASE + ".lock"), 0);
        fl.execute(() -> {
            addSingleDatabase(input, conn, logger);
            return null;
        }, (otherPid) -> {
            String message = String.format(
                    "Another process %d is already onboarding database %s. Exiting."
                    , otherPid, dbUniqueName);
            logger.log(Level.INFO, message);
        });
    }

    private void addSingleDatabase(UserDefinedInput input, Connection conn, WorkflowLogger logger) {
        Objects.requireNonNull(conn, "connection object must not be null.");

        // The cache is validated first because validation may wipe it. The endpoint and the SBT
        // library are written afterwards, so the wipe cannot erase them.
        validateCache(conn);

        saveEndpoint(input, conn);

        checkAndSaveSbtLibrary(input, conn);

        // Track connections so we can run cleanup operations on them on error.
        dbConnections.add(conn);

        Database db = RCVCommandBase.getDatabase(conn);

        List<SshHelper> sshConnections = db.getDatabaseMetadataCache().getSshConnections();

        // remoteNodes persists across databases in one run. A host shared by several databases
        // therefore gets the authentication files only once. A host is recorded only after its
        // copy returns, so a copy that throws is attempted again for the next database.
        for (SshHelper sshConnection : sshConnections) {
            String remoteNode = sshConnection.getHost();
            // Copy authentication files to each remote node only once.
            if (!remoteNodes.contains(remoteNode)) {
                ConfigureAuthentication.copyAuthenticationFilesToRemoteNode(sshConnection);
                remoteNodes.add(remoteNode);
            }
        }

        List<Step<?>> steps = generateSteps(conn, input, logger);
        // Steps run in the order generateSteps added them, so later steps can rely on the
        // directory, onboarding and configuration done by earlier ones.
        MultiStepWorkflowExecutor.run(steps, logger, true);
    }

    private void addMultipleDatabases(List<InputConfig> inputConfigs) {
        WorkflowLogger logger = getLogger();

        List<String> failedDatabases = new ArrayList<>();

        // The password is read once from the command and reused for every database that has no
        // OCID yet and no password of its own in the config.
        char[] vpcPassword = CommandLineInput.getPassword(command);

        // Get all the connections and SSH connections and save the connections for future use
        for (InputConfig config : inputConfigs) {
            // In this first pass, the config entries are mutated and SSH connections are opened
            // before any onboarding starts. Entries without a connection are skipped here and
            // reported as failed in the second pass, which fetches the connection again.
            RCVCommandBase.getConnection(config.getDbUniqueName()).ifPresent(sysbackupConn -> {
                // If the database is not onboarded yet and the user did not provide a password
                // then use the vpcPassword.
                if (RCVCommandBase.getDatabase(sysbackupConn).getOcid() == null && config.getPassword() == null) {
                    config.setPassword(vpcPassword);
                    // Save the SSH connection for future use
                    Database db = RCVCommandBase.getDatabase(sysbackupConn);
                    db.getDatabaseMetadataCache().getSshConnections(logger.getLogger());
                }
            });
        }

        for (InputConfig config : inputConfigs) {
            Optional<Connection> sysbackupConnOptional = RCVCommandBase.getConnection(config.getDbUniqueName());
            if (sysbackupConnOptional.isPresent()) {
                Connection sysbackupConn = sysbackupConnOptional.get();
                logger.log(Level.INFO, "Onboarding database " + config.getDbUniqueName());

                // Check if sbtLibrary is provided in config and valid
                String sbtLibrary = config.getSbtLibrary();
                // An entry is rejected when its library is null, the text "null" in any case, or a
                // path that does not exist on this host. The database is marked failed and skipped
                // without taking a lock or opening a per-database log.
                if (sbtLibrary == null || sbtLibrary.equalsIgnoreCase("null") || !Files.exists(Paths.get(sbtLibrary))) {
                    logger.log(Level.INFO, "Failed to onboard " + config.getDbUniqueName() + ". The sbtLibrary path provided in the config JSON is either missing or invalid. " +
                            "Please provide the correct path in the config JSON.");
                    failedDatabases.add(config.getDbUniqueName());
                    continue;
                }

                // Each database gets its own log keyed by db unique name. Because exceptions are
                // caught below, the log is closed after every attempt, whether it succeeded or
                // failed.
                String logFile = LogManager.getLogFile(String.valueOf(RCVCommand.SubCommand.ADD_DATABASE), config.getDbUniqueName());
                WorkflowLogger dbWfLogger = LogManager.getLogger(logFile);
                logger.log(Level.FINE, "Log file: " + logFile);
                // Catching the exception lets the remaining databases continue. The cause goes
                // only to the per-database log at FINE level, and the common log gets just the
                // name in the final summary.
                try {
                    addSingleDatabaseWithLock(config, sysbackupConn, dbWfLogger);
                } catch (Exception e) {
                    // Add failed database to failedDatabases
                    failedDatabases.add(config.getDbUniqueName());
                    dbWfLogger.getLogger().log(Level.FINE, "Failed to onboard " + config.getDbUniqueName(), e);
                }
                LogManager.closeWorkflowLogger(dbWfLogger);
                // Prints a separator of 70 '=' characters between databases in the common log.
                logger.log(Level.INFO, String.valueOf('=').repeat(70));
            } else {
                failedDatabases.add(config.getDbUniqueName());
                logger.log(Level.INFO, "Failed to get a sysbackup connection for " + config.getDbUniqueName());
            }
        }

        // The summary lists failures only. Databases skipped because another process held their
        // lock are not included.
        if (!failedDatabases.isEmpty()) {
            logger.log(Level.INFO, "Failed to onboard the following databases to Recovery Service: " + String.join(", ", failedDatabases));
        }
    }

    /**
     * Validates the cache to ensure that we do not have any leftover deleted protected database data.
     *
     * @param conn Database connection
     */
    private void validateCache(Connection conn) {
        Objects.requireNonNull(conn);

        Database db = RCVCommandBase.getDatabase(conn);

        ProtectedDatabaseCache cache = db.getFleetAgentContext().getProtectedDatabaseCache();
        String protectedDatabaseId = db.getOcid();

        // A null OCID means nothing from an earlier onboarding is cached, so no service call is
        // made.
        if (protectedDatabaseId == null) {
            // No cached protected database, nothing to validate here.
            return;
        }

        // The endpoint option takes precedence over the endpoint stored in the cache.
        String endpoint = getRecoveryServiceEndpoint(cache);

        ProtectedDatabase protectedDatabase = getCachedProtectedDatabase(endpoint, cache, db.getDbUniqueName(), protectedDatabaseId);
        // A null result means the service reported the OCID as not found, and the cache has
        // already been cleared.
        if (protectedDatabase == null) {
            return;
        }

        LifecycleState lifecycleState = protectedDatabase.getLifecycleState();
        // If the cached value has an OCID that belongs to a deleted protected database,
        // clear the cache.
        if (isDeletedProtectedDatabase(lifecycleState)) {
            clearProtectedDatabaseCache(cache, db.getDbUniqueName(), protectedDatabaseId, lifecycleState, endpoint);
        }
    }

    private ProtectedDatabase getCachedProtectedDatabase(String endpoint, ProtectedDatabaseCache cache, String dbUniqueName, String protectedDatabaseId) {
        // A new client is created for each lookup, pointed at the resolved endpoint.
        RecoveryClientManager recoveryClientManager = new RecoveryClientManager(endpoint, getLogger().getLogger());
        try {
            return recoveryClientManager.getProtectedDatabase(protectedDatabaseId);
        } catch (BmcException e) {
            // Only not-found errors are absorbed. Any other service error propagates and stops
            // onboarding of this database before the endpoint or library is saved.
            if (RecoveryClientManager.isNotFound(e)) {
                // If the cached value has an OCID that does not belong to an existing protected database,
                // clear the cache.
                clearProtectedDatabaseCache(cache, dbUniqueName, protectedDatabaseId, "not found", endpoint);
                return null;
            }
            throw e;
        }
    }

    /**
     * Get Recovery Service endpoint.
     *
     * @param cache Protected database cache
     * @return Recovery Service endpoint.
     */
    private String getRecoveryServiceEndpoint(ProtectedDatabaseCache cache) {
        String endpoint = (String) command.getOptionValue(RCVOptions.Options.ENDPOINT);
        if (endpoint == null) {
            endpoint = cache.getEndpoint();
        }

        return endpoint;
    }

    /**
     * Only the two deletion states return true; every other state, including DeleteScheduled,
     * returns false.
     */
    private static boolean isDeletedProtectedDatabase(LifecycleState lifecycleState) {
        return LifecycleState.Deleted.equals(lifecycleState)
                || LifecycleState.Deleting.equals(lifecycleState);
    }

    /**
     * The reason is an Object so callers can pass either a LifecycleState or the text "not found";
     * it is used only in the log message.
     */
    private void clearProtectedDatabaseCache(ProtectedDatabaseCache cache, String dbUniqueName, String protectedDatabaseId, Object reason, String endpoint) {
        getLogger().log(Level.FINE,
                String.format(
                        "Clearing cached protected database metadata for %s. Cached protected database %s is %s.",
                        dbUniqueName, protectedDatabaseId, reason)
        );
        cache.clearCache();
        // We don't want to clear the endpoint as that could have been provided by the user.
        if (endpoint != null) {
            // The endpoint passed in may come from the command option. After clearing, the cache
            // then holds the option's endpoint rather than the one cached before.
            cache.setEndpoint(endpoint);
        }
    }

    private void saveEndpoint(UserDefinedInput input, Connection conn) {
        // The cache is written only when an endpoint was supplied; otherwise the existing cached
        // value is kept.
        if (input.getEndpoint() != null) {
            Database db = RCVCommandBase.getDatabase(conn);
            ProtectedDatabaseCache cache = db.getFleetAgentContext().getProtectedDatabaseCache();
            cache.setEndpoint(input.getEndpoint());
        }
    }

    /**
     * Generate an ordered list of steps to run on current database.
     *
     * @param conn            database connection
     * @param userDefinedInput user defined input
     * @param logger          workflow logger
     * @return ordered list of steps that would be run on current database.
     */
    private List<Step<?>> generateSteps(Connection conn, UserDefinedInput userDefinedInput, WorkflowLogger logger) {
        Database database = RCVCommandBase.getDatabase(conn);
        String dbUniqueName = database.getDbUniqueName();

        BackupManager backupManager = new BackupManager(database);

        List<Step<?>> steps = new ArrayList<>();
        // Prechecks come first, so a failing check stops the workflow before any directory,
        // service or RMAN change is made.
        steps.add(() -> {
            logger.info("Running prechecks");
            return runChecks(conn, logger);
        });
        steps.add(() -> {
            logger.info("Initializing metadata directory");
            FleetAgentContext.createDatabaseDirectory(dbUniqueName);
            return null;
        });
        // The onboarding step follows directory creation, so the per-database metadata directory
        // exists when it runs.
        steps.add(new OnboardDatabaseStep(conn, userDefinedInput, logger, ctx));
        // With the validate flag, only the first three steps are added: prechecks, directory
        // creation and the onboarding step.
        if (!this.command.isFlagSet(RCVOptions.Options.VALIDATE)) {
            // The nested workflow is built while the step list is being generated, not when the
            // step runs, and its logger writes to the same log file as this database.
            UpdateZRCVConfig updateConfigWf = new UpdateZRCVConfig.Builder(conn, getContext()).build();
            updateConfigWf.setLogger(LogManager.getLogger(logger.getLogFile(), false));
            steps.add(() -> {
                logger.info("Updating client configuration");
                return updateConfigWf.runWithLock();
            });
            steps.add(() -> {
                logger.info("Registering database with recovery catalog");
                // registerDatabase may sleep and retry when the host is still being configured, so
                // this step can take minutes.
                registerDatabase(database, logger);
                return null;
            });
            steps.add(() -> {
                logger.log(Level.INFO, "Configuring RMAN");
                return new ConfigureRMANStep(conn, LogManager.getLogger(logger.getLogFile(), false)).run();
            });
            // The control file is backed up only after RMAN has been configured and the database
            // registered in the catalog.
            steps.add(() -> {
                logger.info("Backing up control file");
                backupManager.backupControlFile(logger.getLogFile(), logger.getLogger());
                return null;
            });
            steps.add(() -> {
                logger.info("Saving metadata");
                // Metadata is saved near the end, after onboarding and configuration have filled
                // the cache, and is then copied to the remote nodes.
                saveMetadata(database, logger);
                return null;
            });
            steps.add(() -> {
                logger.info("Scheduling tasks");
                scheduleJobs(conn, logger);
                return null;
            });
            // Real-time redo is enabled last, and only when its flag is set and validate is not.
            if (this.command.isFlagSet(RCVOptions.Options.REALTIME_REDO)) {
                EnableRealtimeRedo enableRealtimeRedo = new EnableRealtimeRedo.Builder(conn, getContext()).build();
                enableRealtimeRedo.setLogger(LogManager.getLogger(logger.getLogFile(), false));
                steps.add(() -> {
                    logger.info("Enabling real-time redo");
                    return enableRealtimeRedo.runWithLock();
                });
            }
        }
        return steps;
    }

    /**
     * Any failed check throws instead of returning a failure Result. Returning SKIPPED for an
     * already onboarded database lets add database be rerun without repeating prechecks.
     */
    public Result runChecks(Connection conn, WorkflowLogger logger) {
        Database database = RCVCommandBase.getDatabase(conn);

        // Skip prechecks if the database is already onboarded and we are simply re-running add database.
        if (database.getOcid() == null) {
            RunChecks runChecksWorkflow = new RunChecks.Builder(conn, ctx, Group.ONBOARDING_PRECHECKS).build();
            runChecksWorkflow.setLogger(logger);
            List<Check> checks = runChecksWorkflow.getChecks();
            boolean ok = RunChecks.allChecksPassed(runChecksWorkflow.runChecks(checks));
            if (ok) {
                return new Result(Status.SUCCESS);
            } else {
                throw Result.chwChecksError();
            }
        } else {
            logger.log(Level.FINE, "Prechecks - Skipped. Database is already onboarded");
            return new Result(Status.SKIPPED);
        }
    }

    /**
     * Register onboarded database to local recovery catalog.
     *
     * @param database database to register.
     * @param logger   workflow logger.
     */
    public void registerDatabase(Database database, WorkflowLogger logger) {
        BackupManager backupManager = new BackupManager(database);

        // Registering the database may fail with ORA-12545 while the host is still being configured.
        int retries = 2;
        // Retry registerDatabase if there is a ORA-12545 error and the configure host scheduler job is present.
        while (retries > 0) {
            try {
                backupManager.registerDatabase(logger.getLogFile(), logger.getLogger());
                return;
            } catch (RMANError e) {
                SystemCommand.ExecutionResult result = e.getResult();
                // Any other RMAN error is rethrown unchanged. ORA-12545 with no configure-host job
                // throws dnsError at once without waiting.
                if (result.getOutput().contains(ORA_12545_ERROR)) {
                    // Check if the configure host job is scheduled
                    Optional<Job> job = getConfigureHostJob();
                    if (job.isPresent()) {
                        // Wait for 1 min before retrying
                        int minutes = 1;
                        // 1 × 60 × 1000 = 60000 ms. The long suffix makes the multiplication use
                        // long arithmetic.
                        long millis = minutes * 60 * 1000L;
                        try {
                            Thread.sleep(millis);
                        } catch (InterruptedException ie) {
                            // Restoring the interrupt flag makes a later sleep throw immediately,
                            // so the remaining waits are cut short while the retry count still
                            // drops.
                            Thread.currentThread().interrupt();
                        }
                        retries--;
                    } else {
                        throw Result.dnsError();
                    }
                } else {
                    throw e;
                }
            }
        }
        throw Result.dnsError();
    }

    /**
     * Get the scheduler job for configuring the host.
     *
     * @return A {@link Job} object wrapped in an {@link Optional}. Returns an empty Optional if the scheduler.yaml file is not found or if the specified job is not present.
     *
     */
    private Optional<Job> getConfigureHostJob() {
        Optional<String> rootHome = Utils.getUserHome("root");
        // If no home directory is found for root, /root is used, giving
        // <home>/.dbtools/schedules/scheduler.yaml as the file to read.
        Path rootHomePath = Paths.get(rootHome.orElse("/root"));
        Path schedulerFilePath = rootHomePath.resolve(".dbtools").resolve("schedules").resolve("scheduler.yaml");
        // Check if scheduler.yaml exists
        if (!Files.exists(schedulerFilePath)) {
            return Optional.empty();
        }

        SchedulerFile schedulerFile = new SchedulerFile(schedulerFilePath);
        // The job name is derived with null as the first argument, and jobs are matched on the
        // exact name; the first match wins.
        String configureHostJobName = FleetAgentContext.getJobName(null, JobType.CONFIGURE_HOST);

        return schedulerFile.loadJobs().stream().filter(job -> job.getName().equals(configureHostJobName)).findFirst();
    }

    /**
     * Schedule required jobs for current database.
     *
     * @param conn   connection to database to schedule.
     * @param logger workflow logger.
     */
    public void scheduleJobs(Connection conn, WorkflowLogger logger) {
        // Each job type from FleetAgentContext.getJobTypes gets its own AddSchedule, built with
        // add(true) and run in array order, writing to the database's log file.
        JobType[] types = FleetAgentContext.getJobTypes();
        for (JobType type : types) {
            AddSchedule addSchedule = new AddSchedule.Builder(conn, this.ctx, type).add(true).build();
            addSchedule.setLogger(LogManager.getLogger(logger.getLogFile(), false));
            addSchedule.run();
        }
    }

    /**
     * Save onboarding metadata to local and all remote nodes.
     *
     * @param logger workflow logger.
     */
    public void saveMetadata(Database database, WorkflowLogger logger) {
        // An empty SSH list means there are no remote nodes, so only the local saves below happen.
        List<SshHelper> sshConnections = database.getDatabaseMetadataCache().getSshConnections(logger.getLogger());
        ProtectedDatabaseCache protectedDatabaseCache = database.getFleetAgentContext().getProtectedDatabaseCache();

        protectedDatabaseCache.save();
        // This reloads global metadata before saving it, rather than saving the globalMetadata
        // field loaded when the workflow was created.
        GlobalMetadata.load().save();

        if (!sshConnections.isEmpty()) {
            List<String> files = new ArrayList<>();
            files.add(protectedDatabaseCache.getMetadataFile());
            files.add(protectedDatabaseCache.getWalletLocation());
            files.add(RCVCommandBase.getGlobalMetadataDirectory());
            for (SshHelper sshConnection : sshConnections) {
                for (String f : files) {
                    // Each of the three paths (the cache metadata file, the wallet location and
                    // the global metadata directory) is copied to the same path on every remote
                    // node.
                    sshConnection.copy(f, f);
                }
            }
        }
    }

    /**
     * Once the workflow fails, do the following:
     * <p>
     * 1. Save the protected database cache of each onboarded database.
     * 2. Save global metadata.
     */
    @Override
    public void handleFailure() {
        // Each tracked connection's cache save is wrapped separately, so one failure does not stop
        // the others. Errors are logged at SEVERE with the message only.
        if (dbConnections != null && !dbConnections.isEmpty()) {
            for (Connection conn : dbConnections) {
                Database database = RCVCommandBase.getDatabase(conn);

                // Save local database metadata
                ProtectedDatabaseCache protectedDatabaseCache = database.getFleetAgentContext().getProtectedDatabaseCache();
                if (protectedDatabaseCache != null) {
                    try {
                        protectedDatabaseCache.save();
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "Failed to save database metadata: " + e.getMessage());
                    }
                }
            }
        }

        // Save global metadata
        if (globalMetadata != null) {
            // Global metadata is saved even when every database save above failed.
            try {
                globalMetadata.save();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "Failed to save global metadata: " + e.getMessage());
            }
        }
    }

    /**
     * Check if user provided the path to SBT library to onboard a database, if so, save it to the cache.
     * If sbt library is not provided we need to search libra.so in $ORACLE_HOME/lib and save it.
     *
     * @param input user provided input we are using to onboard the single database.
     * @param conn  database connection.
     */
    private void checkAndSaveSbtLibrary(UserDefinedInput input, Connection conn) {
        Objects.requireNonNull(conn);

        String sbtLibrary = input.getSbtLibrary();
        Database database = RCVCommandBase.getDatabase(conn);

        // If user did not provide sbt, get the default sbt library
        if (sbtLibrary == null) {
            Optional<String> defaultSbtLibrary = getDefaultSbtLibrary(database.getDbUniqueName());
            if (defaultSbtLibrary.isEmpty()) {
                throw Result.missingOptionException("Please provide " + RCVOptions.Options.SBT_LIBRARY);
            }
            sbtLibrary = defaultSbtLibrary.get();
        }
        database.getFleetAgentContext().getProtectedDatabaseCache().setLibraLocation(sbtLibrary);
    }

    public static Optional<String> getDefaultSbtLibrary(String dbUniqueName) {
        // For example, an Oracle home of /u01/app/db gives /u01/app/db/lib/libra.so, which is
        // returned only if that file exists.
        String defaultSbtLibrary = String.join(File.separator, DatabaseConfig.getOracleHome(dbUniqueName), "lib", "libra.so");
        if (Files.exists(Paths.get(defaultSbtLibrary))) {
            return Optional.of(defaultSbtLibrary);
        }
        return Optional.empty();
    }

    /**
     * Classifies a database as NOT_ONBOARDED when there is no cached OCID, the lookup throws, or
     * the state is Deleted. DeleteScheduled and Deleting count as COMPLETED, Creating as
     * IN_PROGRESS and Failed as FAILED. Any other state is COMPLETED only when RMAN config has
     * non-null wallet_location and credential_alias and a backup job is scheduled; otherwise it is
     * IN_PROGRESS.
     */
    private AddDatabaseWorkflowStatus getWorkflowStatus(String dbUniqueName) {
        ProtectedDatabaseCache cache = FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache();
        String ocid = cache.getOcid();

        if (ocid == null) {
            return AddDatabaseWorkflowStatus.NOT_ONBOARDED;
        }

        String endpoint = cache.getEndpoint();
        RecoveryClientManager recoveryClientManager = new RecoveryClientManager(endpoint, getLogger().getLogger());
        ProtectedDatabase protectedDatabase;

        try {
            protectedDatabase = recoveryClientManager.getProtectedDatabase(ocid);
        } catch (BmcException e) {
            // Any service error, not only not-found, is treated as not onboarded, so discovery
            // offers such a database again.
            return AddDatabaseWorkflowStatus.NOT_ONBOARDED;
        }

        LifecycleState lifecycleState = protectedDatabase.getLifecycleState();
        if (lifecycleState.equals(LifecycleState.Deleted)) {
            return AddDatabaseWorkflowStatus.NOT_ONBOARDED;
        } else if (lifecycleState.equals(LifecycleState.DeleteScheduled) || lifecycleState.equals(LifecycleState.Deleting)) {
            return AddDatabaseWorkflowStatus.COMPLETED;
        } else if (lifecycleState.equals(LifecycleState.Creating)) {
            return AddDatabaseWorkflowStatus.IN_PROGRESS;
        } else if (lifecycleState.equals(LifecycleState.Failed)) {
            return AddDatabaseWorkflowStatus.FAILED;
        } else {
            Map<String, String> rmanConfig = ShowRMANConfig.getRMANConfig(dbUniqueName);
            if (rmanConfig.containsKey("wallet_location") &&
                    rmanConfig.get("wallet_location") != null &&
                    rmanConfig.containsKey("credential_alias") &&
                    rmanConfig.get("credential_alias") != null) {
                if (isBackupJobScheduled(dbUniqueName)) {
                    return AddDatabaseWorkflowStatus.COMPLETED;
                }
            }
            return AddDatabaseWorkflowStatus.IN_PROGRESS;
        }
    }

    private boolean isBackupJobScheduled(String dbUniqueName) {
        // A backup job counts as scheduled only if the scheduler file holds a job whose name
        // exactly equals this database's backup fleet job name. A missing fleet job returns false.
        SchedulerFile schedulerFile = new SchedulerFile();
        List<Job> jobs = schedulerFile.loadJobs();
        FleetAgentJob fleetAgentJob = FleetAgentJobs.get(dbUniqueName, JobType.BACKUP);
        if (fleetAgentJob != null) {
            for (Job job : jobs) {
                if (job.getName().equals(fleetAgentJob.getJobName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the list is empty or the user quits, the full list for "all", or the
     * chosen entries in input order. Duplicate IDs add the same database twice.
     */
    private List<DatabaseConfig> promptForDatabasesToAdd(List<DatabaseConfig> options) {
        if (options.isEmpty()) {
            return null;
        }

        WorkflowLogger logger = getLogger();

        // Header
        logger.log(Level.INFO, "The following databases can be onboarded to the Recovery Service:");
        String header = String.format("%-5s | %-30s | %-30s | %-30s", "ID", "DB Unique Name", "SID", "Oracle Home");
        logger.log(Level.INFO, header);
        logger.log(Level.INFO, "-".repeat(100));

        for (int i = 0; i < options.size(); i++) {
            DatabaseConfig db = options.get(i);
            // Rows are numbered from 0, and these indexes are exactly what the user types to
            // select databases.
            String row = String.format("[%d]   | %-30s | %-30s | %-30s", i, db.getDbUniqueName(), db.getOracleSid(), db.getOracleHome());
            logger.log(Level.INFO, row);
        }

        Scanner scanner = new Scanner(System.in);

        logger.info("Enter the IDs of the databases to onboard, separated by commas (e.g., 1, 3, 4), 'all' for everything, or 'q' to quit:");
        while (true) {
            // Input is trimmed and lowercased, so "ALL" and " Q " behave like "all" and "q". If
            // standard input ends, Scanner.nextLine throws NoSuchElementException.
            String userInput = scanner.nextLine().trim().toLowerCase();
            if (userInput.trim().isEmpty()) {
                logger.info("Please enter an option.");
                continue;
            }
            if (userInput.equalsIgnoreCase("q")) {
                logger.info("User chose not to proceed. Exiting...");
                return null;
            }

            if (userInput.equalsIgnoreCase("all")) {
                return options;
            }

            // The input is split on a comma plus any following whitespace. For example, "0, 2"
            // with three options selects the first and third rows. Empty pieces such as the middle
            // of "1,,2" are skipped.
            String[] selections = userInput.split(",\\s*");
            List<DatabaseConfig> selectedDbs = new ArrayList<>();
            List<String> invalidInputs = new ArrayList<>();

            for (String s : selections) {
                if (s.trim().isEmpty()) {
                    continue;
                }

                try {
                    int index = Integer.parseInt(s.trim());
                    // A number outside 0 to size−1 is collected as invalid. One invalid entry
                    // rejects the whole line, for example "1,5" with three options, and the prompt
                    // repeats.
                    if (index >= 0 && index < options.size()) {
                        selectedDbs.add(options.get(index));
                    } else {
                        invalidInputs.add(s);
                    }
                } catch (NumberFormatException e) {
                    invalidInputs.add(s);
                }
            }

            if (invalidInputs.isEmpty()) {
                return selectedDbs;
            }

            logger.info("Invalid inputs: " + invalidInputs);
            logger.info("Please enter valid inputs.");
        }
    }
}
