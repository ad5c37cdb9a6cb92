/*
 * Creates or reuses a SYSBACKUP database user for one database and records its credentials in a
 * named connection and in the agent wallet. The Builder reads db_unique_name, SID and Oracle home
 * from command options or a supplied DatabaseConfig. It also puts the primary-connection options
 * into static fields. run fills in any missing database value from the connection, a stored
 * config, oratab or the environment, then calls createSysbackupUser. That method reuses an
 * existing named connection when it has at most one matching definition. Otherwise, on a primary
 * it runs a generated SQL*Plus script as sysdba. On a physical standby it creates the user through
 * the primary over JDBC and waits for password-file propagation.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.controller.DataGuardManager;
import oracle.dbtools.extension.rcv.models.ConnectString;
import oracle.dbtools.extension.rcv.models.DatabaseUser;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.dbtools.extension.rcv.models.database.DataGuardConfig;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.FullDatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.Oratab;
import oracle.dbtools.extension.rcv.models.database.SimpleDatabaseConfig;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.ConnectStringUtils;
import oracle.dbtools.extension.rcv.utils.DataGuardPropagationUtils;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.JDBCUtils;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.ScriptFactory;
import oracle.dbtools.extension.rcv.utils.SqlPlusUtils;
import oracle.dbtools.extension.rcv.utils.TnsnamesHelper;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.utils.console.ConsoleBase;
import oracle.dbtools.extension.rcv.utils.console.Prompts;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * The workflow returns the DatabaseUser holding the SYSBACKUP user's name and password secret,
 * either reused or newly generated.
 */
public class AddSysbackupUser extends Workflow<DatabaseUser>
{
    /**
     * This is the base user name. getUserName prefixes it with "c##" for multitenant databases,
     * and the standby path appends "_" plus the db_unique_name. The base name is also the second
     * line written to the create script.
     */
    private static final String SYSBACKUP_USER = "rcv_sysbackup";
    private static final String PRIMARY_CONNECTION_SYSDBA_USER = "SYS";
    /**
     * These values are compared with the result of the single-selection prompt, whose option list
     * has manual entry first and wallet second. validateInputs also sets them directly.
     */
    private static final int INPUT_TYPE_MANUAL = 1;
    private static final int INPUT_TYPE_WALLET = 2;
    private Connection conn;
    private String dbUniqueName;
    private String oracleSid;
    private String oracleHome;
    /**
     * These static fields carry the primary-connection options from the Builder into the static
     * standby path, which reads and overwrites them. They stay set between builds in the same JVM.
     * readCommandInputs does nothing when there is no parsed command, and it only changes
     * syncPasswordFile when that option is present.
     */
    private static String primarySYSDBAUser = null;
    private static String primaryConnectionDescriptor = null;
    private static String wallet = null;
    private static String alias = null;
    private static boolean syncPasswordFile = false;
    private static int selection = INPUT_TYPE_MANUAL;

    private AddSysbackupUser(Connection conn, ScriptRunnerContext ctx)
    {
        super(RCVCommand.SubCommand.ADD_SYSBACKUP_USER, conn, ctx);
        this.conn = conn;
    }

    /**
     * Any of the three values may be null here. run resolves missing ones through
     * resolveDatabaseConfig before any work is done.
     */
    private AddSysbackupUser(Connection conn, ScriptRunnerContext ctx, String dbUniqueName, String oracleSid, String oracleHome)
    {
        this(conn, ctx);
        this.dbUniqueName = dbUniqueName;
        this.oracleSid = oracleSid;
        this.oracleHome = oracleHome;
    }

    public static class Builder extends Workflow.Builder<AddSysbackupUser.Builder>
    {
        private final ScriptRunnerContext context;
        private DatabaseConfig databaseConfig;
        private boolean databaseConfigProvided;
        private String dbUniqueName;
        private String oracleSid;
        private String oracleHome;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context)
        {
            super(command, conn, context);
            this.context = context;
        }

        public Builder(Connection conn, ScriptRunnerContext context)
        {
            super(conn, context);
            this.context = context;
        }

        /**
         * This marks the config as provided even when the argument is null, so readDatabaseConfig
         * rejects a null config instead of silently ignoring it.
         */
        public Builder dbConfig(DatabaseConfig config)
        {
            this.databaseConfig = config;
            this.databaseConfigProvided = true;
            return this;
        }

        @Override
        public AddSysbackupUser build()
        {
            // The steps run in a fixed order. Command options are read first, then a supplied
            // config overrides them, and validation runs last because it checks the combined
            // result.
            getParsedCommand();
            readCommandInputs();
            readDatabaseConfig();
            validateInputs();
            return new AddSysbackupUser(getConnection(), context, dbUniqueName, oracleSid, oracleHome);
        }

        @Override
        public Builder self()
        {
            return this;
        }

        private void readCommandInputs()
        {
            ParsedCommand command = getParsedCommand();
            if (command == null)
            {
                return;
            }
            // normalize turns blank option values into null, so every later null check treats an
            // option of only spaces as absent.
            this.dbUniqueName = normalize((String) command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME));
            this.oracleSid = normalize((String) command.getOptionValue(RCVOptions.Options.ORACLE_SID));
            this.oracleHome = normalize((String) command.getOptionValue(RCVOptions.Options.ORACLE_HOME));
            AddSysbackupUser.primaryConnectionDescriptor = normalize((String) command.getOptionValue(RCVOptions.Options.PRIMARY_CONNECTION_DESCRIPTOR));
            AddSysbackupUser.primarySYSDBAUser = normalize((String) command.getOptionValue(RCVOptions.Options.PRIMARY_SYSDBA_USER));
            AddSysbackupUser.wallet = normalize((String) command.getOptionValue(RCVOptions.Options.WALLET));
            AddSysbackupUser.alias = normalize((String) command.getOptionValue(RCVOptions.Options.ALIAS));
            // The flag is only assigned when the option is present. Without the option it keeps
            // whatever value the static field already has.
            if (command.getOptionValue(RCVOptions.Options.SYNC_PASSWORD_FILE) != null)
            {
                AddSysbackupUser.syncPasswordFile = (Boolean) command.getOptionValue(RCVOptions.Options.SYNC_PASSWORD_FILE);
            }
        }

        private void readDatabaseConfig()
        {
            if (!databaseConfigProvided)
            {
                return;
            }
            // A supplied config must carry all three values. A partial config is rejected rather
            // than merged with command options.
            if (databaseConfig == null || isBlank(databaseConfig.getDbUniqueName()) || isBlank(databaseConfig.getOracleSid()) || isBlank(databaseConfig.getOracleHome()))
            {
                throw Result.invalidOptionException(RcvMessages.getString("SYSBACKUP_DATABASE_CONFIG_REQUIRED"));
            }
            this.dbUniqueName = normalize(databaseConfig.getDbUniqueName());
            this.oracleSid = normalize(databaseConfig.getOracleSid());
            this.oracleHome = normalize(databaseConfig.getOracleHome());
        }

        private void validateInputs()
        {
            // Without a connection, the db_unique_name cannot be read from the database later, so
            // it must come from the options.
            if (getConnection() == null && isBlank(dbUniqueName))
            {
                throw Result.invalidOptionException(RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION", RCVOptions.Options.DB_UNIQUE_NAME));
            }

            // Manual primary options and wallet options cannot be mixed. For example, giving a
            // wallet together with a primary SYSDBA user fails here.
            if ((primaryConnectionDescriptor != null || primarySYSDBAUser != null) && (wallet != null || alias != null))
            {
                throw Result.invalidOptionException(RcvMessages.format("WF_INVALID_MUTUALLY_EXCLUSIVE4"));
            }

            if (JDBCUtils.isTLS(primaryConnectionDescriptor))
            {
                throw Result.invalidOptionException(RcvMessages.format("WF_INVALID_CONNECTION_DESCRIPTOR"));
            }

            // Any wallet or alias option selects wallet input. Otherwise manual input is assumed,
            // which the standby path may still replace with an interactive prompt when no options
            // were given at all.
            if (wallet != null || alias != null)
            {
                selection = INPUT_TYPE_WALLET;
            }
            else
            {
                selection = INPUT_TYPE_MANUAL;
            }
        }

        /**
         * This trims surrounding whitespace and maps null or whitespace-only input to null.
         */
        private static String normalize(String value)
        {
            return isBlank(value) ? null : value.trim();
        }

        private static boolean isBlank(String value)
        {
            return value == null || value.isBlank();
        }
    }

    @Override
    public DatabaseUser run()
    {
        // The log file location is reported before any resolution can fail, so errors can be
        // traced in it.
        WorkflowLogger logger = getLogger();
        logger.log(Level.INFO, RcvMessages.format("LOG_FILE", logger.getLogFile()));
        DatabaseConfig databaseConfig = resolveDatabaseConfig();
        logger.log(Level.FINE, "db_unique_name: " + databaseConfig.getDbUniqueName());
        logger.log(Level.FINE, "oracle_sid: " + databaseConfig.getOracleSid());
        logger.log(Level.FINE, "oracle_home: " + databaseConfig.getOracleHome());
        DatabaseUser sysbackupUser = createSysbackupUser(databaseConfig, logger.getLogger());
        // The db_unique_name is lowercased here because createSysbackupUser keys the named
        // connection by the lowercased name, and this lookup must find the same entry.
        String msg = RcvMessages.format("SYSBACKUP_LOGIN_MESSAGE",
                FleetAgentContext.get(databaseConfig.getDbUniqueName().toLowerCase()).getConnectionName());
        logger.info(msg);
        return sysbackupUser;
    }

    private static boolean isBlank(String value)
    {
        return value == null || value.isBlank();
    }

    /**
     * Resolution follows a fixed order. If all three values are known they are used directly.
     * Otherwise the db_unique_name comes from the option or the connection, a stored full config
     * for that name wins next, and then the SID and home are resolved one by one. For example,
     * with only the db_unique_name given and no stored config, the SID comes from the connection
     * metadata or ORACLE_SID, and the home comes from oratab or the agent default.
     */
    DatabaseConfig resolveDatabaseConfig()
    {
        if (hasCompleteDatabaseConfig())
        {
            return new SimpleDatabaseConfig(dbUniqueName, oracleSid, oracleHome);
        }

        Optional<String> resolvedDbUniqueName = resolveDbUniqueName();
        if (resolvedDbUniqueName.isEmpty())
        {
            throw Result.missingOptionException(RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION", RCVOptions.Options.DB_UNIQUE_NAME));
        }

        // A stored config for the name takes precedence over a SID or home that was given alone.
        Optional<FullDatabaseConfig> databaseConfig = FullDatabaseConfig.getDatabaseConfig(resolvedDbUniqueName.get());
        if (databaseConfig.isPresent())
        {
            return databaseConfig.get();
        }

        Optional<String> resolvedOracleSid = resolveOracleSid(resolvedDbUniqueName.get());
        if (resolvedOracleSid.isEmpty())
        {
            throw Result.missingOptionException(RcvMessages.format("SYSBACKUP_ORACLE_SID_REQUIRED", RCVOptions.Options.ORACLE_SID));
        }

        Optional<String> resolvedOracleHome = resolveOracleHome(resolvedOracleSid.get());
        if (resolvedOracleHome.isEmpty())
        {
            throw Result.missingOptionException(RcvMessages.format("SYSBACKUP_ORACLE_HOME_REQUIRED", RCVOptions.Options.ORACLE_HOME));
        }

        return new SimpleDatabaseConfig(resolvedDbUniqueName.get(), resolvedOracleSid.get(), resolvedOracleHome.get());
    }

    /**
     * The Builder already normalized these fields, so a non-null value is known to be non-blank.
     */
    private boolean hasCompleteDatabaseConfig()
    {
        return dbUniqueName != null
                && oracleSid != null
                && oracleHome != null;
    }

    /**
     * Reaching the database lookup means the name was blank. When built through the Builder,
     * validateInputs then guarantees a connection exists.
     */
    private Optional<String> resolveDbUniqueName()
    {
        if (!isBlank(dbUniqueName))
        {
            return Optional.of(dbUniqueName);
        }
        String resolvedDbUniqueName = DatabaseUtils.getDbUniqueName(conn);
        return Optional.of(resolvedDbUniqueName.trim());
    }

    /**
     * The SID is taken from the connection only when the connected database has the same
     * db_unique_name, ignoring case, so the SID of a different database is never picked up. After
     * that the ORACLE_SID environment variable is used, which may yield an empty Optional.
     */
    private Optional<String> resolveOracleSid(String dbUniqueName)
    {
        if (!isBlank(oracleSid))
        {
            return Optional.of(oracleSid);
        }
        if (conn != null)
        {
            Database db = RCVCommandBase.getDatabase(conn);
            if (db.getDbUniqueName().equalsIgnoreCase(dbUniqueName))
            {
                String resolvedOracleSid = db.getDatabaseMetadataCache().getOracleSid();
                if (!isBlank(resolvedOracleSid))
                {
                    return Optional.of(resolvedOracleSid);
                }
            }
        }

        return Optional.ofNullable(System.getenv("ORACLE_SID"));
    }

    /**
     * The oratab entry for the SID is trimmed, and a blank home is discarded before falling back
     * to the agent's default home.
     */
    private Optional<String> resolveOracleHome(String resolvedOracleSid)
    {
        if (!isBlank(oracleHome))
        {
            return Optional.of(oracleHome);
        }

        Optional<String> oracleHomeFromOratab = Oratab.getOracleHome(resolvedOracleSid)
                .map(String::trim)
                .filter(home -> !home.isEmpty());
        if (oracleHomeFromOratab.isPresent())
        {
            return oracleHomeFromOratab;
        }

        return Optional.ofNullable(RCVCommandBase.getOracleHome());
    }

    /**
     * This is public and static so it can run without a workflow instance. A null logger falls
     * back to the agent's logger.
     */
    public static DatabaseUser createSysbackupUser(DatabaseConfig databaseConfig, Logger logger)
    {
        if (logger == null)
        {
            logger = RCVCommandBase.getLogger().getLogger();
        }
        // The lowercased name is used for the named connection, the script input and the error
        // messages.
        String dbUniqueName = databaseConfig.getDbUniqueName().toLowerCase();

        // The create script is regenerated under the agent base directory's scripts folder on
        // every call.
        String scriptsDirectory = String.join(File.separator, RCVCommandBase.getAgentBaseDirectory(), "scripts");
        String script = ScriptFactory.generateCreateSysbackupScript(scriptsDirectory);
        boolean isPhysicalStandby = DatabaseUtils.isPhysicalStandby(databaseConfig.getOracleHome(), databaseConfig.getOracleSid());

        String connectionName = FleetAgentContext.getConnectionName(dbUniqueName);
        // Reuse path: an existing named connection for this database short-circuits creation when
        // it has at most one definition.
        if (NamedConnectionsManager.connectionExists(connectionName))
        {
            Optional<ConnectionDefinition> definitionOptional = NamedConnectionsManager.getConnectionDefinition(connectionName);
            if (definitionOptional.isPresent())
            {
                logger.log(Level.FINE, "Named connection for sysbackup user already exists");
                ConnectionDefinition definition = definitionOptional.get();
                List<ConnectionDefinition> allMatchingDefintions = NamedConnectionsManager.getConnectionDefinitions(connectionName);
                ConfigurationProperties properties = definition.getDbtoolsProperties();
                String username = properties.getProperty("userName");
                String connectString = properties.getProperty("connectionString");
                String preferredConnectString = getJdbcConnectString(databaseConfig);
                // The stored connect string is compared with one rebuilt from the current service
                // name, so a changed service is written back without recreating the user.
                boolean shouldUpdateConnectString = !preferredConnectString.equals(connectString);
                try (TextSecret textSecret = definition.getWallet().getPassword())
                {
                    // With one definition, the existing user and password are kept. Only the
                    // connect string may be rewritten, and the wallet entry is stored again before
                    // returning without touching the database.
                    if (allMatchingDefintions.size() <= 1)
                    {
                        DatabaseUser existingSysbackupUser = new DatabaseUser(username, textSecret);
                        if (shouldUpdateConnectString)
                        {
                            NamedConnectionsManager.saveConnection(connectionName, preferredConnectString, username, textSecret, "sysbackup");
                            logger.log(Level.FINE, "Updated existing named connection connect string for sysbackup user.");
                        }
                        else
                        {
                            logger.log(Level.FINE, "Skipped updating named connection connect string; already matches preferred value.");
                        }
                        storeSysbackupPasswordInWallet(databaseConfig, existingSysbackupUser, logger);
                        return existingSysbackupUser;
                    }
                    else
                    {
                        // deleteConnection is called once per matching definition and one
                        // definition is then saved. Execution continues past this block, so a user
                        // is created again with a fresh password.
                        for (int i = 0; i < allMatchingDefintions.size(); i++)
                        {
                            NamedConnectionsManager.deleteConnection(connectionName);
                        }
                        NamedConnectionsManager.saveConnection(connectionName, preferredConnectString, username, textSecret, "sysbackup");
                    }
                }
            }
        }

        // A physical standby is handled separately because the user must be created on the
        // primary.
        if (isPhysicalStandby)
        {
            return createSysbackupUserOnStandby(databaseConfig, logger);
        }

        // A new random password is generated and held in a TextSecret. The try-with-resources
        // block closes the secret once the user is saved.
        try (TextSecret sysbackupPassword = Secrets.instance().of(Utils.generateRandomPassword(15), true))
        {
            // SQL*Plus runs with OS authentication as sysdba against the instance chosen by
            // ORACLE_SID and ORACLE_HOME, and -L makes it try to log on only once. The script's
            // inputs are fed through stdin by writeCreateSysbackupInput.
            SystemCommand.ExecutionResult execResult = new SystemCommand()
                    .setEnvironmentVariable("ORACLE_SID", databaseConfig.getOracleSid())
                    .setEnvironmentVariable("ORACLE_HOME", databaseConfig.getOracleHome())
                    .logger(RCVCommandBase.getLogger().getLogger())
                    .run(List.of(SqlPlusUtils.getSQLPlusPath(databaseConfig.getOracleHome()), "-L", "/", "as", "sysdba", "@" + script),
                            input -> writeCreateSysbackupInput(input, dbUniqueName, sysbackupPassword));
            // A non-zero exit code fails immediately. Output is only scanned when SQL*Plus exits
            // with 0.
            if (execResult.getReturnCode() != 0)
            {
                throw Result.createSysbackupUserError(dbUniqueName);
            }

            // Any output line containing "ORA-" or "ERROR" counts as a failure, even with a zero
            // exit code.
            String[] lines = execResult.getOutput().split("\n");
            List<String> errors = Arrays.stream(lines)
                    .filter(s -> s.contains("ORA-") || s.contains("ERROR"))
                    .collect(Collectors.toList());

            if (!errors.isEmpty())
            {
                // A line containing ORA-20001 is reported as an invalid database configuration for
                // this db_unique_name. Any other error line, for example a different ORA- code,
                // produces the generic create error.
                List<String> invalidDbUniqueName = errors.stream()
                        .filter(s -> s.contains("ORA-20001"))
                        .collect(Collectors.toList());

                if (!invalidDbUniqueName.isEmpty())
                {
                    String error = RcvMessages.format("SYSBACKUP_INVALID_DATABASE_CONFIGURATION", dbUniqueName);
                    throw Result.invalidOptionException(error);
                }

                throw Result.createSysbackupUserError(dbUniqueName);
            }

            // The recorded name follows getUserName, so a multitenant database gets
            // "c##rcv_sysbackup".
            String sysbackupUserName = getUserName(databaseConfig);
            DatabaseUser sysbackupUser = new DatabaseUser(sysbackupUserName, sysbackupPassword);
            // The connection is saved with the sysbackup role before the wallet step, so a later
            // wallet failure still leaves the named connection in place.
            NamedConnectionsManager.saveConnection(connectionName, getJdbcConnectString(databaseConfig), sysbackupUserName, sysbackupPassword, "sysbackup");
            storeSysbackupPasswordInWallet(databaseConfig, sysbackupUser, logger);
            return sysbackupUser;
        }
    }

    /**
     * This creates the user on the primary through a SYSDBA JDBC connection. The primary's SYSDBA
     * connection comes from a stored named connection, from options or prompts, or from a wallet
     * credential. Afterwards the method checks that the user reached the standby's password file.
     */
    private static DatabaseUser createSysbackupUserOnStandby(DatabaseConfig databaseConfig, Logger logger)
    {
        String dbUniqueName = databaseConfig.getDbUniqueName().toLowerCase();
        String scriptsDirectory = String.join(File.separator, RCVCommandBase.getAgentBaseDirectory(), "scripts");
        ScriptFactory.generateCreateSysbackupScript(scriptsDirectory);

        // For example, db_unique_name "stby" gives "rcv_sysbackup_stby", which is the name passed
        // to DataGuardConfig and bound into the PL/SQL on the primary.
        String sysbackupUserName = SYSBACKUP_USER + "_" + dbUniqueName;
        // The password is kept as a String because it is bound with setString and later wrapped
        // into new secrets.
        String sysbackupPassword = new String(Utils.generateRandomPassword(15));

        String primaryDbUniqueName = DatabaseUtils.getPrimaryDbUniqueName(databaseConfig.getOracleHome(), databaseConfig.getOracleSid());

        logger.log(Level.FINE, "primaryDbUniqueName: " + primaryDbUniqueName);

        char[] primarySYSDBAPassword = null;

        String connectionName = FleetAgentContext.getConnectionName(dbUniqueName);
        // A stored SYSDBA named connection for the primary overrides any options. The wallet and
        // alias are cleared so DataGuardConfig uses these credentials instead.
        String primaryConnectionName = FleetAgentContext.getSysdbaConnectionName(primaryDbUniqueName);

        Optional<ConnectionDefinition> primaryConnectionDefinition = NamedConnectionsManager.getConnectionDefinition(primaryConnectionName);
        if (primaryConnectionDefinition.isPresent())
        {
            ConnectionDefinition definition = primaryConnectionDefinition.get();
            ConfigurationProperties properties = definition.getDbtoolsProperties();
            primaryConnectionDescriptor = properties.getProperty("connectionString");
            primarySYSDBAUser = properties.getProperty("userName");
            try (TextSecret primaryPassword = definition.getWallet().getPassword())
            {
                // The password characters are copied out before the TextSecret is closed, so they
                // stay usable after the try block.
                primarySYSDBAPassword = primaryPassword.map(password -> Arrays.copyOf(password, password.length));
            }
            wallet = null;
            alias = null;
            logger.log(Level.FINE, "Using existing named primary SYSDBA connection");
        }
        else
        {
            ConsoleBase.lineSpacer();
            logger.log(Level.INFO, RcvMessages.format("ADD_SYSBACKUP_USER_ON_PRIMARY", dbUniqueName, primaryDbUniqueName));
            ConsoleBase.lineSpacer();

            // The user is asked for the input type only when no primary option was given.
            // Otherwise the selection set by validateInputs is used.
            if (primaryConnectionDescriptor == null && primarySYSDBAUser == null && wallet == null && alias == null)
            {
                ArrayList<String> connectionOptions = new ArrayList<>();
                connectionOptions.add(RcvMessages.format("OPTION_ONE_PRIMARY_CONNECTION_TYPE_MANUAL"));
                connectionOptions.add(RcvMessages.format("OPTION_TWO_PRIMARY_CONNECTION_TYPE_WALLET"));

                selection = Prompts.promptForSingleSelection(RcvMessages.format("PROMPT_FOR_PRIMARY_CONNECTION_TYPE"), INPUT_TYPE_MANUAL, connectionOptions);

                ConsoleBase.lineSpacer();
            }

            switch (selection)
            {
                case INPUT_TYPE_MANUAL:
                    // The default offered in the prompt is a primary descriptor derived from the
                    // standby's own Oracle home and SID.
                    if (primaryConnectionDescriptor == null || (primaryConnectionDescriptor != null && primaryConnectionDescriptor.isEmpty()))
                    {
                        primaryConnectionDescriptor = DatabaseUtils.getPrimaryConnectDescriptor(databaseConfig.getOracleHome(), databaseConfig.getOracleSid());
                        primaryConnectionDescriptor = Prompts.promptForTextInput(RcvMessages.format("PROMPT_PRIMARY_DATABASE_CONNECTION_DESCRIPTOR"),
                                primaryConnectionDescriptor);
                    }

                    // "SYS" is offered as the default SYSDBA user name.
                    if (primarySYSDBAUser == null || (primarySYSDBAUser != null && primarySYSDBAUser.isEmpty()))
                    {
                        primarySYSDBAUser = Prompts.promptForTextInput(RcvMessages.format("PROMPT_PRIMARY_DATABASE_SYSDBA_USER"), PRIMARY_CONNECTION_SYSDBA_USER);

                    }
                    // In manual mode the password is always prompted for and confirmed, even when
                    // a descriptor and user were passed as options.
                    primarySYSDBAPassword = Prompts.promptAndConfirmPassword(RcvMessages.format("PROMPT_PRIMARY_DATABASE_SYSDBA_PASSWORD"),
                            RcvMessages.format("PROMPT_CONFIRMATION_PRIMARY_DATABASE_SYSDBA_PASSWORD"));
                    break;
                case INPUT_TYPE_WALLET:
                    if (wallet == null || wallet.isEmpty())
                    {
                        wallet = Prompts.promptForTextInput(RcvMessages.format("PROMPT_WALLET_PATH"), wallet);
                    }

                    if (alias == null || alias.isEmpty())
                    {
                        alias = Prompts.promptForTextInput(RcvMessages.format("PROMPT_PRIMARY_DATABASE_ALIAS"), alias);
                    }

                    // The wallet is opened from the given path, and its entries are scanned for a
                    // credential alias equal to the requested alias.
                    OracleWallet primaryWallet = WalletManager.getWallet(wallet);
                    HashMap<String, WalletEntry> walletEntries = WalletManager.getWalletEntries(primaryWallet);

                    for (Iterator<String> itr = walletEntries.keySet().iterator(); itr.hasNext();)
                    {
                        String id = itr.next();
                        WalletEntry entry = walletEntries.get(id);
                        // The first matching entry supplies the descriptor, user and password. If
                        // nothing matches, those values stay as they were, possibly null.
                        if (alias != null && alias.equals(entry.getCredentialAlias()))
                        {
                            // Build the connection descriptor from the alias
                            primaryConnectionDescriptor = getConnectString(dbUniqueName, entry.getCredentialAlias());
                            primarySYSDBAUser = entry.getUserName();
                            primarySYSDBAPassword = entry.getPassword();
                            break;
                        }
                    }
                    break;
                // Any other selection value is logged and the command fails.
                default:
                    logger.log(Level.FINE, "Illegal selection type: " + selection);
                    throw Result.createSysbackupUserError(dbUniqueName);
            }
        }

        // This overload always returns a config. When it has no primary connection, the user
        // cannot be created on the primary, so the connection == null branch below fails the
        // command.
        Optional<DataGuardConfig> dgPrimaryConfigOptional = DataGuardConfig.getDataGuardConfig(databaseConfig, sysbackupUserName, primaryDbUniqueName,
                primaryConnectionDescriptor, primarySYSDBAUser, primarySYSDBAPassword, wallet);

        // The user is created on the primary first, and the standby is then checked for
        // password-file propagation.
        if (dgPrimaryConfigOptional.isPresent())
        {
            DataGuardConfig dataGuardPrimaryConfig = dgPrimaryConfigOptional.get();
            DataGuardManager dataGuardManager = new DataGuardManager(dataGuardPrimaryConfig);
            Connection connection = null;

            CallableStatement callableStatement = null;
            try
            {
                // Any exception here is logged at FINE and turned into the generic create error.
                // That includes a failure to connect and the error thrown when the connection is
                // null.
                connection = dataGuardPrimaryConfig.getPrimaryConnection();

                if (connection != null)
                {
                    String plsql = ScriptFactory.generateCreateSysbackupSQL();
                    callableStatement = connection.prepareCall(plsql);
                    // The primary db_unique_name goes to parameter 1. The user name is bound to
                    // parameters 2 and 3, and the password to 4 and 5.
                    callableStatement.setString(1, primaryDbUniqueName);
                    callableStatement.setString(2, sysbackupUserName);
                    callableStatement.setString(3, sysbackupUserName);
                    callableStatement.setString(4, sysbackupPassword);
                    callableStatement.setString(5, sysbackupPassword);
                    callableStatement.execute();
                }
                else
                {
                    throw Result.createSysbackupUserError(dbUniqueName);
                }
            }
            catch (Exception e)
            {
                logger.log(Level.FINE, "Unable to get primary connection: " + e.getMessage());
                throw Result.createSysbackupUserError(dbUniqueName);
            }
            finally
            {
                // Only the statement is closed here.
                JDBCUtils.close(callableStatement);
            }

            // The name is rebuilt from getUserName and the config's db_unique_name. For a
            // multitenant database with db_unique_name stby this gives "c##rcv_sysbackup_stby".
            sysbackupUserName = getUserName(databaseConfig) + "_" + databaseConfig.getDbUniqueName();

            // This polls the standby's password-file users flagged sysbackup for this name. If it
            // is found, the named connection is saved at once.
            if (DataGuardPropagationUtils.checkUserPropagationOnStandby(databaseConfig, sysbackupUserName,
                    "SELECT username FROM v$pwfile_users WHERE sysbackup='TRUE'", 3, RcvMessages.format("AWAITING_SYSBACKUP_USER",
                            sysbackupUserName), null, RcvMessages.format("SYSBACKUP_USER_NOT_FOUND_ON_STANDBY", sysbackupUserName), logger))
            {
                NamedConnectionsManager.saveConnection(connectionName, getJdbcConnectString(databaseConfig), sysbackupUserName,
                        Secrets.instance().of(sysbackupPassword.toCharArray(), true), "sysbackup");
            }
            else
            {
                ConsoleBase.lineSpacer();

                // When the user is missing on the standby, the sync option skips the prompt.
                // Otherwise the prompt defaults to Yes.
                if (syncPasswordFile || Prompts.promptYesNo(RcvMessages.format("SYNC_PASSWORD_FILES"), Prompts.YES_OR_NO.Yes))
                {
                    // After the primary's password file is copied locally, the user must appear on
                    // a second check or the command fails.
                    dataGuardManager.copyPrimaryPasswordFileToLocal();
                    ConsoleBase.lineSpacer();

                    if (!DataGuardPropagationUtils.checkUserPropagationOnStandby(databaseConfig, sysbackupUserName,
                            "SELECT username FROM v$pwfile_users WHERE sysbackup='TRUE'", 3, RcvMessages.format("VALIDATING_SYSBACKUP_USER",
                                    sysbackupUserName), null, RcvMessages.format("SYSBACKUP_USER_NOT_FOUND_ON_STANDBY", sysbackupUserName), logger))
                    {
                        throw Result.createSysbackupUserError(dbUniqueName);
                    }
                    else
                    {
                        logger.log(Level.INFO, RcvMessages.format("SYNC_PASSWORD_FILES_SUCCESSFUL", sysbackupUserName));
                        ConsoleBase.lineSpacer();
                        NamedConnectionsManager.saveConnection(connectionName, getJdbcConnectString(databaseConfig), sysbackupUserName,
                                Secrets.instance().of(sysbackupPassword.toCharArray(), true), "sysbackup");
                    }
                }
                else
                {
                    // If the user declines, only a warning is logged. No named connection is
                    // saved, but the user is still returned and written to the wallet below.
                    ConsoleBase.lineSpacer();
                    logger.log(Level.WARNING, RcvMessages.format("SYNC_PASSWORD_FILES_WARNING"));
                }
            }
        }

        logger.log(Level.FINE, "sysbackupUserName: " + sysbackupUserName);
        ConsoleBase.lineSpacer();

        // The password is wrapped in a new secret for the returned user, and that secret is also
        // the one stored in the wallet.
        DatabaseUser sysbackupUser = new DatabaseUser(sysbackupUserName, Secrets.instance().of(sysbackupPassword.toCharArray(), true));
        storeSysbackupPasswordInWallet(databaseConfig, sysbackupUser, logger);
        return sysbackupUser;
    }

    /**
     * An alias that is already a valid connect string is used as is. Otherwise the tnsnames entry
     * for the alias is looked up.
     */
    private static String getConnectString(String dbUniqueName, String alias)
    {
        if (ConnectStringUtils.validate(alias))
        {
            return alias;
        }
        else
        {
            return TnsnamesHelper.getTnsNamesEntry(dbUniqueName, alias);
        }
    }

    /**
     * Three stdin lines are written in a fixed order: db_unique_name, base user name, then the
     * password through writeSecretLine. Reordering them changes which value each script prompt
     * receives.
     */
    static void writeCreateSysbackupInput(SystemCommand.CommandInput input, String dbUniqueName, TextSecret sysbackupPassword) throws Exception
    {
        input.writeLine(dbUniqueName);
        input.writeLine(SYSBACKUP_USER);
        input.writeSecretLine(sysbackupPassword);
    }

    /**
     * Missing inputs are warnings, not failures. A blank db_unique_name, wallet location or alias
     * only logs a warning and returns. A missing wallet directory is created first, and store
     * failures become wallet exceptions.
     */
    private static void storeSysbackupPasswordInWallet(DatabaseConfig databaseConfig, DatabaseUser sysbackupUser, Logger logger)
    {
        Logger effectiveLogger = logger != null ? logger : RCVCommandBase.getLogger().getLogger();
        String dbUniqueName = databaseConfig.getDbUniqueName();
        if (dbUniqueName == null || dbUniqueName.isBlank())
        {
            effectiveLogger.log(Level.WARNING, RcvMessages.getString("SYSBACKUP_CREDENTIALS_DB_UNIQUE_NAME_MISSING"));
            return;
        }
        String normalizedDbUniqueName = dbUniqueName.toLowerCase();
        // The wallet location comes from the agent context for the lowercased db_unique_name.
        String walletLocation = FleetAgentContext.get(normalizedDbUniqueName).getWalletLocation();
        if (walletLocation == null || walletLocation.isBlank())
        {
            effectiveLogger.log(Level.WARNING,
                    RcvMessages.format("SYSBACKUP_CREDENTIALS_WALLET_MISSING", normalizedDbUniqueName));
            return;
        }
        Path walletPath = Paths.get(walletLocation);
        try
        {
            if (!Files.exists(walletPath))
            {
                Files.createDirectories(walletPath);
            }
        }
        catch (IOException e)
        {
            throw Result.walletCreateWalletException(walletLocation, e);
        }
        // The alias is the EZConnect descriptor, built from the same service-name rules as the
        // named connection's JDBC string.
        String walletAlias = getEzConnectString(databaseConfig);
        if (walletAlias == null || walletAlias.isBlank())
        {
            effectiveLogger.log(Level.WARNING,
                    RcvMessages.format("SYSBACKUP_CREDENTIALS_ALIAS_MISSING", normalizedDbUniqueName));
            return;
        }
        try
        {
            sysbackupUser.storePassword(walletLocation, walletAlias);
        }
        catch (OracleSecretStoreException e)
        {
            throw Result.walletAddCredentialException(walletLocation, e);
        }
        catch (IOException e)
        {
            throw Result.walletCreateWalletException(walletLocation, e);
        }
        effectiveLogger.log(Level.FINE, "Stored sysbackup credentials in wallet {0} using alias {1}.",
                new Object[] { walletLocation, walletAlias });
    }

    /**
     * On a multitenant database the "c##" prefix names a common user, for example
     * "c##rcv_sysbackup".
     */
    private static String getUserName(DatabaseConfig databaseConfig)
    {
        boolean isMultitenant = DatabaseUtils.isMultitenant(databaseConfig.getOracleHome(), databaseConfig.getOracleSid());
        if (isMultitenant)
        {
            return "c##" + SYSBACKUP_USER;
        }

        return SYSBACKUP_USER;
    }

    public static String getJdbcConnectString(DatabaseConfig databaseConfig)
    {
        Optional<String> preferredServiceName = getPreferredServiceName(databaseConfig);
        ConnectString connectString = ConnectStringUtils.buildConnectString(databaseConfig.getDbUniqueName(),
                databaseConfig.getOracleHome(), databaseConfig.getOracleSid(), preferredServiceName);
        String connectDescriptor = connectString.toDescriptorString();
        String prefix = preferredServiceName.isPresent() && !connectDescriptor.startsWith("tcps://")
                ? "jdbc:oracle:thin:@//"
                : "jdbc:oracle:thin:@";
        return prefix + connectDescriptor;
    }

    private static String getEzConnectString(DatabaseConfig databaseConfig)
    {
        Optional<String> preferredServiceName = getPreferredServiceName(databaseConfig);
        return ConnectStringUtils.buildConnectString(databaseConfig.getDbUniqueName(), databaseConfig.getOracleHome(),
                databaseConfig.getOracleSid(), preferredServiceName).toDescriptorString();
    }

    /**
     * The service name reported for the instance is trimmed, a blank value gives an empty
     * Optional, and only the first name in the list is kept.
     */
    private static Optional<String> getPreferredServiceName(DatabaseConfig databaseConfig)
    {
        return DatabaseUtils.getServiceName(databaseConfig.getOracleHome(), databaseConfig.getOracleSid())
                .map(String::trim)
                .filter(servuceNames -> !servuceNames.isEmpty())
                .map(ConnectStringUtils::extractFirstServiceName);
    }

}
