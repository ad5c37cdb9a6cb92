/*
 * Writes two helper files for running RMAN by hand against one protected database's recovery
 * catalog, then logs how to use them. run() builds both paths under the agent's metadata
 * directory. It first writes a shell script that exports ORACLE_HOME, PATH, ORACLE_SID and
 * TNS_ADMIN. It then writes an RMAN command file whose run block allocates an SBT channel using
 * the cached library location, wallet and credential alias, plus any encryption and compression
 * algorithms in the current RMAN configuration. The constructors look up the agent context and
 * metadata cache by db unique name. ORACLE_SID comes from the option or from a chain of fallbacks.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureRMANEnv extends ProtectedDatabaseWorkflow<Void> {
    /**
     * Static flag set to false, matching the db-unique-name constructor, which needs no
     * connection.
     */
    public static boolean REQUIRES_CONNECTION = false;
    /**
     * Set in a constructor. It stays null when the name-based constructor gets a null name; for
     * parsed commands, build() then either replaces that instance or throws.
     */
    private FleetAgentContext fleetAgentContext;

    private ConfigureRMANEnv(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_RMAN_ENV, conn, ctx);
        // Relies on the base constructor having set the db unique name, because both the context
        // and the cache are looked up by it.
        fleetAgentContext = FleetAgentContext.get(getDbUniqueName());
        metadata = fleetAgentContext.getProtectedDatabaseCache();
    }

    private ConfigureRMANEnv(String dbUniqueName, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_RMAN_ENV, dbUniqueName, ctx);
        // A null name, passed while the option is still unread, skips both lookups; build()
        // replaces this instance once the option is known.
        if( dbUniqueName != null) {
            fleetAgentContext = FleetAgentContext.get(dbUniqueName);
            metadata = fleetAgentContext.getProtectedDatabaseCache();
        }
    }
    public static class Builder extends Workflow.Builder<ConfigureRMANEnv.Builder> {
        private ConfigureRMANEnv configureRMANEnv;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            if( conn == null) {
                configureRMANEnv = new ConfigureRMANEnv((String)null, context);
            }
            else {
                configureRMANEnv = new ConfigureRMANEnv(conn, context);
            }  
        }
        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            if( conn == null) {
                configureRMANEnv = new ConfigureRMANEnv((String)null, context);
            }
            else {
                configureRMANEnv = new ConfigureRMANEnv(conn, context);
            }  
        }
        @Override
        public ConfigureRMANEnv build() {
            String dbUniqueName = null;
            ParsedCommand command = this.getParsedCommand();
            if (command != null) {
                dbUniqueName = (String) command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
                if (dbUniqueName != null) {
                    // Rebuilding from the option drops the instance made in the Builder
                    // constructor and keeps only its context.
                    configureRMANEnv = new ConfigureRMANEnv(dbUniqueName,  configureRMANEnv.getContext());
                }
                if( configureRMANEnv.getDbUniqueName() == null ) {
                    throw Result.missingOptionException(RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION",
                            RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
                }
                // Optional; when it is absent, getOracleSid falls back to other sources.
                configureRMANEnv.oracleSid = (String) command.getOptionValue(RCVOptions.Options.ORACLE_SID);
            }
            return configureRMANEnv;
        }
        @Override
        public ConfigureRMANEnv.Builder self() {
            return this;
        }
    }
    private String oracleSid;
    /**
     * Protected database cache that supplies the credential alias, wallet location and library
     * location used in both generated files.
     */
    ProtectedDatabaseCache metadata;

    @Override
    public String getLockFileName() {
        // The lock file sits in the database's locks directory and is named after the subcommand
        // with a .lock suffix.
        return String.join(File.separator, FleetAgentContext.get(getDbUniqueName()).getLocksDirectory(), RCVCommand.SubCommand.CONFIGURE_RMAN_ENV + ".lock");
    }

    @Override
    public Void run() {
        WorkflowLogger logger = this.getLogger();
        logger.log(Level.INFO, "Log file: " + logger.getLogFile());
        // Both files go in an rman_env folder under the metadata directory. Each run rewrites
        // them, so edits to the template are replaced when the command runs again.
        String shellScript = String.join(File.separator, fleetAgentContext.getMetadataDirectory(), "rman_env", "rman_env.sh");
        String rmanScript = String.join(File.separator, fleetAgentContext.getMetadataDirectory(), "rman_env", "rcv_restore_template.rman");

        // Generate bash shell scripts to set env variable ORACLE_HOME, ORACLE_SID and TNS_ADMIN
        // source this shell script and then run RMAN commands to connect to the catalog
        generateEnvironmentShellScript(shellScript);
        // Written after the shell script because its comment lines quote the shell script's path.
        generateRMANScript(rmanScript, shellScript);
        // Example: alias "rcat" and script "/m/rman_env/rcv_restore_template.rman" give "rman
        // target / catalog /@rcat cmdfile /m/rman_env/rcv_restore_template.rman".
        String runRMAN = "rman target / catalog /@" + metadata.getCredentialAlias() + " cmdfile " + rmanScript;
        logger.log(Level.INFO, "Generated a template backup script " + rmanScript);
        logger.log(Level.INFO, "Edit the script with RMAN commands to run.");
        logger.log(Level.INFO, "To run the script, run the following:");
        logger.log(Level.INFO, "\tsource " + shellScript);
        logger.log(Level.INFO, "\t" + runRMAN);
        return null;
    }

    private String getEnvString() {
        // Example: wallet location "/w" and alias "rcat" give ENV=(RA_WALLET='location=file:/w
        // credential_alias=rcat', RA_FORMAT=TRUE), which becomes part of the channel's PARMS
        // value.
        return String.format("ENV=(RA_WALLET='location=file:%s credential_alias=%s', RA_FORMAT=TRUE)",
                metadata.getWalletLocation(), metadata.getCredentialAlias());
    }

    private void generateEnvironmentShellScript(String outputFile) {
        // ORACLE_SID is resolved before anything is written, so failing to find it throws before
        // the file is created or truncated.
        String oracleSid = getOracleSid();
        String tnsAdmin = FleetAgentContext.get(getDbUniqueName()).getTnsAdmin();
        String oracleHome = DatabaseConfig.getOracleHome(getDbUniqueName());
        String[] lines = {"export ORACLE_HOME=" + oracleHome,
                "export PATH=$ORACLE_HOME/bin:$PATH",
                "export ORACLE_SID=" + oracleSid,
                "export TNS_ADMIN=" + tnsAdmin
        };
        // Parent directories are created first because FileWriter fails when they are missing.
        Utils.createParentDirectoryForFile(outputFile);
        try (FileWriter writer = new FileWriter(outputFile)) {
            // Lines are joined with the platform line separator, and one more separator ends the
            // last export line.
            writer.write(String.join(System.lineSeparator(), lines));
            writer.write(System.lineSeparator());
        } catch (IOException e) {
            throw new RuntimeException("Failed to generate shell script to configure environment to connect to the recovery catalog", e);
        }
    }

    /**
     * Tries sources in this order: the option value, the cached Database, the stored
     * DatabaseConfig, then a new connection. The first source found wins, and if none works an
     * exception asks for the option.
     */
    private String getOracleSid() {
        if (this.oracleSid != null) {
            return this.oracleSid;
        }
        Database database = getDatabase();
        if (database != null) {
            return database.getDatabaseMetadataCache().getOracleSid();
        } else {
            // try looking up ORACLE_SID in the config
            Optional<DatabaseConfig> configOptional = DatabaseConfig.get(getDbUniqueName());
            if (configOptional.isPresent()) {
                return (configOptional.get()).getOracleSid();
            }
            // connect to the database and get SID
            Optional<Connection> connOptional = RCVCommandBase.getConnection(getDbUniqueName());
            if (connOptional.isPresent()) {
                Connection conn = connOptional.get();
                database = RCVCommandBase.getDatabase(conn);
                return database.getDatabaseMetadataCache().getOracleSid();
            }
            // we have exhausted all ways of fetching ORACLE_SID
            String error = String.format("Failed to find ORACLE_SID. Please specify it by using the -%s option", RCVOptions.Options.ORACLE_SID);
            throw Result.missingOptionException(error);
        }
    }

    private void generateRMANScript(String outputFile, String envSourceFile) {
        Utils.createParentDirectoryForFile(outputFile);
        // Current RMAN settings for this database; only the two algorithm keys are read.
        Map<String, String> config = ShowRMANConfig.getRMANConfig(getDbUniqueName());
        // When a key is absent the entry is an empty string, which still writes a blank line to
        // the file.
        String setEncryptionAlgorithm = config.containsKey("encryption_algorithm") ? String.format("set encryption algorithm '%s';", config.get("encryption_algorithm")) : "";
        String setCompressionAlgorithm = config.containsKey("compression_algorithm") ? String.format("set compression algorithm '%s';", config.get("compression_algorithm")) : "";
        // Example: db unique name ORCL gives the channel name rcv_ORCL_channel.
        String channelName = "rcv_" + getDbUniqueName() + "_channel";
        // %d and %U are RMAN substitution variables for the database name and a unique piece name,
        // so each backup piece gets a distinct name starting with rcv_.
        String format = "rcv_%d_%U";
        String envString = getEnvString();
        String runRman = "rman target / catalog /@" + metadata.getCredentialAlias() + " cmdfile " + outputFile;
        // The run block is left for the user to fill. The allocate line puts SBT_LIBRARY and the
        // ENV string into one quoted PARMS value, and the closing comment lines repeat the run
        // instructions.
        String[] lines = {
                "set encryption on;",
                setEncryptionAlgorithm,
                setCompressionAlgorithm,
                "configure controlfile autobackup on;",
                "run {",
                String.format("allocate channel %s type SBT_TAPE format '%s' parms \"SBT_LIBRARY=%s, %s\";", channelName, format,
                        metadata.getLibraLocation(), envString
                ),
                "# Provide RMAN Commands Here",
                "# To run this script:",
                "# source " + envSourceFile,
                "# " + runRman,
                "}",
        };
        // FileWriter replaces any existing file at this path.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine(); // Write a newline to separate lines
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
