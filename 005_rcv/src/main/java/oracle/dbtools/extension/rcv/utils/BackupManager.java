/*
 * Runs RMAN jobs for one database against the recovery catalog, which is reached through the
 * protected database's credential alias: registering the database, backing up archived redo logs,
 * the spfile and the control file, plus reading the RMAN version and making backup tags. Each
 * instance resolves the fleet agent context and physical-standby status once at construction and
 * reuses them. Each job takes a script from ScriptFactory in the context's scripts directory,
 * builds target and catalog connect strings and runs an RMANCommand. Registration and control file
 * backup throw a Result exception on failure, while the archived log and spfile backups return the
 * execution result for the caller to check.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.ConnectString;
import oracle.dbtools.extension.rcv.models.RMANScript;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.systemcommands.RMANCommand;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.workflows.Result;

public class BackupManager {
    private String dbUniqueName;
    private String oracleSid;
    /**
     * Looked up once by unique name, it supplies the scripts directory, TNS admin path and
     * protected database cache that every job uses.
     */
    private FleetAgentContext fleetAgentContext;
    /**
     * Evaluated once at construction, so a later role change is not seen, and it selects the
     * standby form of the register script.
     */
    private boolean isStandby;

    public BackupManager(String dbUniqueName, String oracleSid) {
        this.dbUniqueName = dbUniqueName;
        this.oracleSid = oracleSid;
        this.fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        this.isStandby = DatabaseUtils.isPhysicalStandby(RCVCommandBase.getOracleHome(), oracleSid);
    }

    public BackupManager(Database database) {
        this.dbUniqueName = database.getDbUniqueName();
        // Same setup as the other constructor, with the SID taken from the database's metadata
        // cache.
        this.oracleSid = database.getDatabaseMetadataCache().getOracleSid();
        this.fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        this.isStandby = DatabaseUtils.isPhysicalStandby(RCVCommandBase.getOracleHome(), oracleSid);
    }

    public static String getRMANVersion() throws IOException {
        // Throws NullPointerException when the agent base directory is not known.
        String fileName = Objects.requireNonNull(RCVCommandBase.getAgentBaseDirectory()) + File.separator + "version.rman";
        File f = new File(fileName);
        // Ensures version.rman is empty: a non-empty file is deleted and recreated and a missing
        // one is created, so RMAN runs an empty script.
        if (f.exists()) {
            if (f.length() != 0) {
                Files.delete(f.toPath());
                f.createNewFile();
            }
        } else {
            f.createNewFile();
        }
        // No target or catalog connection is passed, and only the RMAN output text is used.
        RMANCommand rmanCommand = new RMANCommand.Builder(null, null, new RMANScript(fileName)).build();
        SystemCommand.ExecutionResult result = rmanCommand.execute();
        // Captures a dotted number after Version, so output containing Version 19.3.0.0.0 yields
        // 19.3.0.0.0, while a number with no dot fails to match and the method returns null.
        Pattern version = Pattern.compile("Version\\s+((\\d+\\.)+\\d+)");
        Matcher matcher = version.matcher(result.getOutput());
        boolean matchFound = matcher.find();
        if (matchFound) {
            return matcher.group(1);
        }
        return null;
    }

    public void registerDatabase(String rmanLogFile, Logger logger) {
        RMANScript rmanScript = ScriptFactory.generateRegisterDatabaseScript(fleetAgentContext.getScriptsDirectory(), dbUniqueName, isStandby);
        // The target connects with the sysbackup privilege and the catalog through the stored
        // credential alias.
        ConnectString target = new ConnectString.Builder().privilege("sysbackup").build();
        ConnectString catalog = new ConnectString.Builder(fleetAgentContext.getProtectedDatabaseCache().getCredentialAlias()).build();
        RMANCommand rmanCommand = new RMANCommand.Builder(target, catalog, rmanScript).tnsAdmin(fleetAgentContext.getTnsAdmin())
                .oracleSid(oracleSid).oracleHome(DatabaseConfig.getOracleHome(dbUniqueName))
                .logger(logger).append(true).build();
        SystemCommand.ExecutionResult result = rmanCommand.execute();
        if (result.getReturnCode() != 0) {
            // A failure whose output contains RMAN-20002 returns quietly as if it succeeded, and
            // any other non-zero code throws with the RMAN log file path.
            if (result.getOutput().contains("RMAN-20002")) {
                return;
            }
            throw Result.registerDbError(result, rmanLogFile);
        }
    }

    public SystemCommand.ExecutionResult backupArchivedRedoLogs(String logFile){
        RMANScript rmanScript = ScriptFactory.generateArchivedRedoLogsBackupScript(fleetAgentContext.getScriptsDirectory());
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        Map<String, String> backupScriptArgs;
        // Positional script arguments are 1 for the libra location, 2 for the wallet location and
        // 3 for the credential alias. Map.of rejects null values, so a missing cache entry throws
        // NullPointerException here.
        backupScriptArgs = Map.of("1", protectedDatabaseCache.getLibraLocation(), "2",
                protectedDatabaseCache.getWalletLocation(), "3",
                fleetAgentContext.getProtectedDatabaseCache().getCredentialAlias());
        ConnectString target = new ConnectString.Builder().build();
        ConnectString catalog = new ConnectString.Builder(fleetAgentContext.getProtectedDatabaseCache().getCredentialAlias()).build();
        // Unlike registration and control file backup, no SID, Oracle home or privilege is set and
        // the return code is not checked, so the caller must inspect the result.
        RMANCommand rmanCommand = new RMANCommand.Builder(target, catalog, rmanScript).args(backupScriptArgs)
                .tnsAdmin(fleetAgentContext.getTnsAdmin())
                .logFile(logFile).append(true).build();
        return rmanCommand.execute();
    }

    public SystemCommand.ExecutionResult backupSpfile(String logFile){
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();

        RMANScript rmanScript = ScriptFactory.generateSpfileBackupScript(fleetAgentContext.getScriptsDirectory());
        // Takes the same three positional arguments as the archived log backup, and Map.of rejects
        // nulls in the same way.
        Map<String, String> backupScriptArgs = Map.of("1", protectedDatabaseCache.getLibraLocation(),
                "2", protectedDatabaseCache.getWalletLocation(), "3",
                protectedDatabaseCache.getCredentialAlias());
        ConnectString target = new ConnectString.Builder().build();
        ConnectString catalog = new ConnectString.Builder(protectedDatabaseCache.getCredentialAlias()).build();
        RMANCommand rmanCommand = new RMANCommand.Builder(target, catalog, rmanScript).args(backupScriptArgs)
                .tnsAdmin(fleetAgentContext.getTnsAdmin())
                .logFile(logFile).append(true).build();
        return rmanCommand.execute();
    }

    public void backupControlFile(String rmanLogFile, Logger logger){
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        RMANScript rmanScript = ScriptFactory.generateControlFileBackupScript(fleetAgentContext.getScriptsDirectory());
        Map<String, String> backupScriptArgs = Map.of("1", protectedDatabaseCache.getLibraLocation(),
                "2", protectedDatabaseCache.getWalletLocation(), "3",
                protectedDatabaseCache.getCredentialAlias());
        // Like registration, this connects as sysbackup and pins the SID and Oracle home for this
        // database.
        ConnectString target = new ConnectString.Builder().privilege("sysbackup").build();
        ConnectString catalog = new ConnectString.Builder(protectedDatabaseCache.getCredentialAlias()).build();
        RMANCommand rmanCommand = new RMANCommand.Builder(target, catalog, rmanScript).args(backupScriptArgs).logFile(rmanLogFile).logger(logger)
                .oracleSid(this.oracleSid).oracleHome(DatabaseConfig.getOracleHome(dbUniqueName)).tnsAdmin(fleetAgentContext.getTnsAdmin())
                .append(true).build();
        SystemCommand.ExecutionResult result = rmanCommand.execute();
        // A non-zero return code becomes a thrown Result exception that names the RMAN log file.
        if (result.getReturnCode() != 0) {
            throw Result.rmanBackupCfError(result, rmanLogFile);
        }
    }

    public static String generateBackupTag() {
        String timestamp = Utils.getDateAsString();
        // The tag takes the form rcv-incremental-<date string>.<suffix>, where the suffix from
        // Utils.generateRandomString(3) makes tags created with the same date string usually
        // differ.
        return String.format("rcv-incremental-%s.%s", timestamp, Utils.generateRandomString(3));
    }
}
