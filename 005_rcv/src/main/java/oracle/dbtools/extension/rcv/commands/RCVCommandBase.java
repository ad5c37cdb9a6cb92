/*
 * Implements the SQLcl "rcv" command: handleEvent picks a handler for the parsed command, checks
 * the connection when that handler needs one, then builds and runs a workflow and reports any
 * failure. Static helpers derive a directory layout under the Oracle base
 * (rcv/dbs/<dbUniqueName>/...), create it, and hand ownership back to the base owner when the
 * process runs as root. Static maps cache, across all commands, a Database per connection, each
 * connection's unique name, a ProtectedDatabaseCache per unique name, and OCID-to-name lookups.
 * The two per-connection entries are dropped after a built workflow finishes, and the class-level
 * logger is opened lazily by getLogger and closed after every command.
 */
package oracle.dbtools.extension.rcv.commands;

import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Status;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class RCVCommandBase extends ParsedCommandListener implements SQLCLService {

    /**
     * Null until getLogger first runs, and set back to null at the end of every handleEvent, so
     * each command gets a freshly opened logger.
     */
    private static WorkflowLogger logger;
    public static int AGENT_VERSION = 1;
    /**
     * Keyed by db unique name; entries are created on demand by getProtectedDatabaseCache through
     * ProtectedDatabaseCache::load.
     */
    private static final ConcurrentHashMap<String, ProtectedDatabaseCache> protectedDatabaseCacheMap = new ConcurrentHashMap<>();
    /**
     * Memoizes getDbUniqueNameFromOcid; when its lookup yields null, computeIfAbsent stores
     * nothing, so a later call for the same OCID searches again.
     */
    private static final ConcurrentHashMap<String, String> OcidToDbUniqueName = new ConcurrentHashMap<>();
    /**
     * Keys are live JDBC connections; the shutdown hook closes whichever of them are still open
     * and still in this map at JVM exit.
     */
    private static final ConcurrentHashMap<Connection, Database> databaseMap = new ConcurrentHashMap<>();
    private static GlobalMetadata globalMetadata;
    /**
     * Unlike the other maps this is a plain HashMap; getDbUniqueName fills it, and getConnection
     * and handleEvent remove entries together with databaseMap.
     */
    private static final Map<Connection, String> dbUniqueNameMap = new HashMap<>();

    static {
        // Registered once, when the class is initialized; connections that handleEvent already
        // removed from databaseMap are not closed by this hook.
        java.lang.Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Connection conn : databaseMap.keySet()) {
                try {
                    if (!conn.isClosed()) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    getLogger().log(Level.WARNING, "Failed to close connection: " + e.getMessage());
                }
            }
        }));
    }

    private static String ORACLE_HOME;
	/**
	 * Only a found home is cached; if none is found the field stays null and every call searches
	 * again.
	 */
	public static String getOracleHome() {
        if (ORACLE_HOME == null) {
        	Optional<String> oh = Utils.getAnyOracleHome();
			oh.ifPresent(s -> ORACLE_HOME = s);
        }
        return ORACLE_HOME;
	}

    private static String ORACLE_BASE;
    /**
     * Same lazy pattern as getOracleHome: a missing base is not cached, so it is looked up on each
     * call.
     */
    public static String getOracleBase() {
        if (ORACLE_BASE == null) {
        	Optional<String> orabase = Utils.getOracleBase();
            orabase.ifPresent(s -> ORACLE_BASE = s);
        }
        return ORACLE_BASE;
	}

	/**
	 * The first call per connection object queries the database; later calls return the stored
	 * value, including a stored null, because containsKey is true once put has run.
	 */
	public static String getDbUniqueName(Connection conn) {
        if (!dbUniqueNameMap.containsKey(conn)) {
            String dbUniqueName = DatabaseUtils.getDbUniqueName(conn);
            dbUniqueNameMap.put(conn, dbUniqueName);
        }
        return dbUniqueNameMap.get(conn);
    }

    private static final String LOG_NAME = "rcv.log";

    /**
     * Example: an Oracle base of /u01/app/oracle gives /u01/app/oracle/rcv; empty when no Oracle
     * base can be found.
     */
    public static Optional<Path> findAgentBaseDirectory() {
        return Optional.ofNullable(RCVCommandBase.getOracleBase())
                .map(base -> Paths.get(base, "rcv"));
    }

	/**
	 * Turns the missing-base case into a FleetAgentException with NO_ORACLE_HOME, so every path
	 * helper below throws it too.
	 */
	public static String getAgentBaseDirectory() {
        return findAgentBaseDirectory()
                .map(Path::toString)
                .orElseThrow(() -> new FleetAgentException(
                        ErrorCode.NO_ORACLE_HOME,  
                        RcvMessages.format("NO_ORACLE_HOME", RCVGrammar.Base.RCV)
                ));
	}

    public static String getGlobalMetadataDirectory() {
        String agentBaseDirectory = getAgentBaseDirectory();
        return String.join(File.separator, agentBaseDirectory, "metadata");
    }

    public static String getDatabasesDirectory() {
        String agentBaseDirectory = getAgentBaseDirectory();
        return String.join(File.separator, agentBaseDirectory, "dbs");
    }

    /**
     * Example: for DB1 this is <base>/rcv/dbs/DB1; the network, wallet, scripts, log and lock
     * helpers each append one more segment to it.
     */
    public static String getProtectedDatabaseMetadataDirectory(String dbUniqueName) {
        String databasesDirectory = getDatabasesDirectory();
        return String.join(File.separator, databasesDirectory, dbUniqueName);
    }

    public static String getNetworkDirectory(String dbUniqueName) {
        String metadataDirectory = getProtectedDatabaseMetadataDirectory(dbUniqueName);
        return String.join(File.separator, metadataDirectory, "network");
    }

    public static String getWalletDirectory(String dbUniqueName) {
        String metadataDirectory = getProtectedDatabaseMetadataDirectory(dbUniqueName);
        return String.join(File.separator, metadataDirectory, "wallet");
    }

    public static String getScriptsDirectory(String dbUniqueName) {
        String metadataDirectory = getProtectedDatabaseMetadataDirectory(dbUniqueName);
        return String.join(File.separator, metadataDirectory, "scripts");
    }

    public static String getLogDirectory(String dbUniqueName) {
        String metadataDirectory = getProtectedDatabaseMetadataDirectory(dbUniqueName);
        return String.join(File.separator, metadataDirectory, "log");
    }

    public static String getLocksDirectory(String dbUniqueName) {
        String metadataDirectory = getProtectedDatabaseMetadataDirectory(dbUniqueName);
        return String.join(File.separator, metadataDirectory, "lock");
    }

    /**
     * Example: for DB1 this is <base>/rcv/dbs/DB1/DB1.json, the file getProtectedDatabaseCache
     * compares by modification time.
     */
    public static String getMetadataPath(String dbUniqueName) {
        String metadataDirectory = getProtectedDatabaseMetadataDirectory(dbUniqueName);
        return String.join(File.separator, metadataDirectory, dbUniqueName + ".json");
    }

    /**
     * Existence is recorded before anything is created, so the ownership repair can tell what this
     * call itself made. The lock directory is not in this list.
     */
    public static void createAgentDirectory(String dbUniqueName) throws IOException {
        Path agentBasePath = Paths.get(getAgentBaseDirectory());
        boolean agentBaseExisted = Files.exists(agentBasePath);
        Path databasePath = Paths.get(getProtectedDatabaseMetadataDirectory(dbUniqueName));
        boolean databaseExisted = Files.exists(databasePath);
        List<String> directories = new ArrayList<>();
        directories.add(agentBasePath.toString());
        directories.add(getNetworkDirectory(dbUniqueName));
        directories.add(getWalletDirectory(dbUniqueName));
        directories.add(getLogDirectory(dbUniqueName));
        directories.add(getScriptsDirectory(dbUniqueName));
        for (String directory : directories) {
            if (!Files.exists(Paths.get(directory))) {
                // createDirectories also makes missing parents, so dbs and dbs/<name> appear as a
                // side effect of creating network.
                Files.createDirectories(Paths.get(directory));
            }
        }
        // This runs after all directories exist, so a root-run first call also hands the new
        // dbs/<name> tree to the base owner. That happens when rcv itself, or dbs/<name>, did not
        // exist before this call.
        repairDirectoryOwnerIfCreatedByRoot(agentBasePath, agentBaseExisted);
        repairDirectoryOwnerIfCreatedByRoot(databasePath, databaseExisted);
    }

    /**
     * Does nothing when the directory already existed or the process is not running as root.
     */
    public static void repairDirectoryOwnerIfCreatedByRoot(Path directoryPath, boolean existedBeforeCreate) {
        if (existedBeforeCreate || !Utils.isRootUser()) {
            return;
        }

        repairAgentDirectoryOwner(directoryPath);
    }

    private static void repairAgentDirectoryOwner(Path directoryPath) {
        // Normalizing both paths makes the startsWith checks compare real path components rather
        // than ".." segments.
        Path normalizedDirectoryPath = directoryPath.toAbsolutePath().normalize();
        Optional<Path> agentBasePathOptional = findAgentBaseDirectory();
        if (agentBasePathOptional.isEmpty()) {
            return;
        }
        Path agentBasePath = agentBasePathOptional.get().toAbsolutePath().normalize();
        // Keeps the chown confined to paths inside <base>/rcv.
        if (!normalizedDirectoryPath.startsWith(agentBasePath)) {
            return;
        }
        // The owner and group are read from the Oracle base itself, the parent of rcv, so new
        // directories end up owned like the base.
        Optional<String> ownerAndGroupOptional = Utils.getOwnerAndGroup(agentBasePath.getParent());
        if (ownerAndGroupOptional.isEmpty()) {
            getLogger().log(Level.WARNING, "Failed to determine owner/group for " + agentBasePath + "; skipping chown");
            return;
        }
        String ownerAndGroup = ownerAndGroupOptional.get();

        // recursively chown the directory and each parent up to the agent base directory
        for (Path directoryToUpdate = normalizedDirectoryPath;
             directoryToUpdate != null && directoryToUpdate.startsWith(agentBasePath);
             directoryToUpdate = directoryToUpdate.getParent()) {
            SystemCommand.ExecutionResult result = new SystemCommand()
                    .logger(getLogger().getLogger())
                    .run("chown", "-R", ownerAndGroup, directoryToUpdate.toString());
            // A failed chown is only logged; the loop goes on to the next parent.
            if (result.getReturnCode() != 0) {
                getLogger().log(Level.WARNING, "Failed to set owner/group " + ownerAndGroup + " for " + directoryToUpdate + ". Output: " + result.getOutput());
            }
        }
    }

    /**
     * True only when the session user is SYS or SYSBACKUP, compared case-insensitively; a null
     * connection or null user gives false.
     */
    public static boolean isSysBackupConnection(Connection conn) {
        if (conn == null) {
            return false;
        }
        String user = DatabaseUtils.getUser(conn);
        return (user != null && (user.equalsIgnoreCase("sysbackup") || user.equalsIgnoreCase("sys")));
    }

    /**
     * Loads once per name, then rereads whenever the metadata file's modification time differs
     * from the one the cache recorded. If the file does not exist, the cache is returned
     * unchanged.
     */
    public static ProtectedDatabaseCache getProtectedDatabaseCache(String dbUniqueName) {
        ProtectedDatabaseCache cache = protectedDatabaseCacheMap.computeIfAbsent(dbUniqueName, ProtectedDatabaseCache::load);
        String metadataFile = cache.getMetadataFile();
        if (Files.exists(Paths.get(metadataFile))) {
            File f = new File(metadataFile);
            if (f.lastModified() != cache.getLastModified()) {
                RCVCommandBase.getLogger().log(Level.FINE, "rereading " + metadataFile);
                cache.refresh();
            }
        }
        return cache;
    }

    /**
     * Lists only directories directly under dbs; listFiles returns null when dbs is missing or
     * unreadable, which becomes an empty array.
     */
    public static String[] getDatabaseSubsubdirectories() {
        String dbsDirectory = getDatabasesDirectory();
        File[] subdirectories = new File(dbsDirectory).listFiles(File::isDirectory);
        if (subdirectories == null) {
            return new String[0];
        }
        return Arrays.stream(subdirectories).map(File::getName).toArray(String[]::new);
    }

    /**
     * Resolution order is: caches already in memory, then metadata files under dbs, then the
     * Recovery Service API. The first match wins.
     */
    public static Optional<String> getDbUniqueNameFromOcid(String protectedDatabaseId) {
        String dbUniqueName = OcidToDbUniqueName.computeIfAbsent(protectedDatabaseId, (id) -> {
            for (String k : protectedDatabaseCacheMap.keySet()) {
                ProtectedDatabaseCache cache = protectedDatabaseCacheMap.get(k);
                if (cache.getOcid() != null && cache.getOcid().equals(id)) {
                    return k;
                }
            }
            String[] subdirectories = getDatabaseSubsubdirectories();
            for (String dbName : subdirectories) {
                String metadataFile = getMetadataPath(dbName);
                if (Files.exists(Paths.get(metadataFile))) {
                    // The per-database cache is reached through FleetAgentContext, so a match
                    // found on disk is loaded for its name.
                    ProtectedDatabaseCache cache = FleetAgentContext.get(dbName).getProtectedDatabaseCache();
                    if (cache.getOcid() != null && cache.getOcid().equals(protectedDatabaseId)) {
                        return dbName;
                    }
                }
            }
            // Remote lookup as a last resort; it also seeds the cache for the returned name with
            // the VPC user name. Any exception yields null, so nothing is memoized.
            RecoveryClientManager recoveryClientManager = new RecoveryClientManager(RCVCommandBase.getLogger().getLogger());
            try {
                ProtectedDatabase db = recoveryClientManager.getProtectedDatabase(protectedDatabaseId);
                ProtectedDatabaseCache cache = getProtectedDatabaseCache(db.getDbUniqueName());
                cache.setVpcUserName(db.getVpcUserName());
                return db.getDbUniqueName();
            } catch (Exception e) {
                return null;
            }
        });

        if (dbUniqueName == null) {
            return Optional.empty();
        }
        return Optional.of(dbUniqueName);
    }

    /**
     * One Database per connection object, built from the connection on first request and reused
     * until the entry is removed.
     */
    public static Database getDatabase(Connection conn) {
        return databaseMap.computeIfAbsent(conn, Database::new);
    }

    // get a cached connection or a new one from NamedConnectionsManager
    public static Optional<Connection> getConnection(String dbUniqueName) {
        // given dbUniqueName, find the connection from databaseMap
        for (Connection conn : databaseMap.keySet()) {
            if (!databaseMap.get(conn).getDbUniqueName().equals(dbUniqueName)) {
                continue;
            }
            // Validate connection is still active before returning
            if (isConnectionActive(conn)) {
                return Optional.of(conn);
            }
            // Connection is stale, try to reactivate it
            if (reactivateConnection(conn)) {
                return Optional.of(conn);
            }
            // Connection is dead, remove from cache
            databaseMap.remove(conn);
            dbUniqueNameMap.remove(conn);
            // Only the first cached connection whose name matches is examined.
            break;
        }

        // Get fresh connection from NamedConnectionsManager
        String connectionName = FleetAgentContext.get(dbUniqueName).getConnectionName();
        Optional<Connection> connOptional = NamedConnectionsManager.getConnection(connectionName);
        if (connOptional.isPresent()) {
            Connection conn = connOptional.get();
            // Cache new connection in map
            databaseMap.put(conn, getDatabase(conn));
        }
        return connOptional;
    }

    /**
     * Validate that a connection is still active
     */
    private static boolean isConnectionActive(Connection conn) {
        try {
            return conn != null && !conn.isClosed() && conn.isValid(5); // 5 second timeout
        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "Failed to check connection validity: " + e.getMessage());
            return false;
        }
    }

    /**
     * Try to reactivate a stale connection by resetting transaction state
     */
    private static boolean reactivateConnection(Connection conn) {
        try {
            if (conn.isClosed()) {
                return false;
            }
            // Rolling back discards any uncommitted work on the connection; success here is enough
            // for getConnection to reuse it.
            conn.rollback(); // Reset any pending transactions
            return true;
        } catch (SQLException e) {
            getLogger().log(Level.WARNING, "Failed to reactivate connection: " + e.getMessage());
            return false;
        }
    }

    /**
     * Loaded on the first call and then kept for the life of the process.
     */
    public static GlobalMetadata getGlobalMetadata() {
        if (globalMetadata == null) {
            globalMetadata = GlobalMetadata.load();
        }
        return globalMetadata;
    }

    /**
     * Clears the cache contents and then drops the entry, so the next getProtectedDatabaseCache
     * for this name loads from scratch.
     */
    public static synchronized void removeProtectedDatabaseMetadata(Connection conn) {
        String dbUniqueName = getDbUniqueName(conn);
        ProtectedDatabaseCache protectedDatabaseCache = protectedDatabaseCacheMap.get(dbUniqueName);
        protectedDatabaseCache.clearCache();
        protectedDatabaseCacheMap.remove(dbUniqueName);
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        // getClass returns the runtime class, so a subclass registers itself as the listener.
        return getClass();
    }

    @Override
    public String getExtensionDescription() {
        return RcvMessages.getString("RCV_CMD_DESC");
    }

    @Override
    public String getExtensionName() {
        return RcvMessages.getString("RCV_CMD_NAME");
    }

    @Override
    public String getExtensionVersion() {
        return RcvMessages.getString("SQLclVersion.VERSION");
    }

    /**
     * Synchronized, with a second null check, so concurrent first callers create only one logger.
     */
    private static synchronized void setLogger() {
        if (logger != null) {
            return;
        }

        // Preferred directory is <base>/rcv/log, built from the cached Oracle base; an absent or
        // blank base yields null, which moves on to the fallback.
        Supplier<Path> oracleBasePathSupplier = () -> Utils.getOracleBaseFromCache()
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(base -> Paths.get(base, "rcv", "log"))
                .orElse(null);

        // Fallback directory is ~/.rcv/logs under the user's home.
        Supplier<Path> fallbackPathSupplier = () -> Paths.get(System.getProperty("user.home"), ".rcv", "logs");

        // Null only when neither directory could be created; the logger then goes to the console.
        Path chosenLogDir = selectLoggerDirectory(oracleBasePathSupplier, fallbackPathSupplier);
        if (chosenLogDir == null) {
            logger = LogManager.getConsoleLogger();
            logger.log(Level.WARNING, "Failed to initialize file logger; falling back to console");
            return;
        }

        logger = LogManager.getLogger(chosenLogDir.resolve("agent.log").toString());
    }

    private static Path selectLoggerDirectory(
            Supplier<Path> preferredDirectorySupplier,
            Supplier<Path> fallbackDirectorySupplier
    ) {
        Path preferred = preferredDirectorySupplier.get();
        if (preferred != null && ensureDirectory(preferred)) {
            return preferred;
        }

        Path fallback = fallbackDirectorySupplier.get();
        if (fallback != null && ensureDirectory(fallback)) {
            return fallback;
        }

        return null;
    }

    /**
     * createDirectories also succeeds when the directory already exists. Failures go to the
     * console logger because the file logger is not set up yet.
     */
    private static boolean ensureDirectory(Path directory) {
        try {
            Files.createDirectories(directory);
            return true;
        } catch (IOException e) {
            LogManager.getConsoleLogger().log(
                    Level.WARNING,
                    "Failed to create log directory '" + directory + "': " + e.getMessage()
            );
            return false;
        }
    }

    public static WorkflowLogger getLogger() {
        if (logger == null) {
            setLogger();
        }
        return logger;
    }

    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        // Null when the parsed command matches no handler; the command is then reported as invalid
        // but still treated as handled.
        RCVCommandHandler rcvCommandHandler = RCVCommandHandler.getHandler(parsedCommand);
        
        if (rcvCommandHandler == null) {
            ctx.writeln("Invalid command: " + cmd.getSql());
            return true;
        }
        
        // Validate connection if required
        if (rcvCommandHandler.requiresConnection()) {
            // Checks run in this order so the later database queries always have a non-null
            // connection.
            if (conn == null) {
                ctx.writeln(RcvMessages.format("NULL_CONNECTION"));
                return true;
            }
            
            // An instance reporting the status "started" is rejected before any privilege check
            // runs against it.
            String instanceStatus = DatabaseUtils.getDbInstanceStatus(conn);
            if ("started".equals(instanceStatus)) {
                ctx.writeln(RcvMessages.format("INVALID_INSTANCE", RCVGrammar.Base.RCV, rcvCommandHandler.getSubCommand().getName()));
                return true;
            }
            
            if (!isSysBackupConnection(conn)) {
                ctx.writeln(RcvMessages.format("INSUFFICIENT_PRIVILEGE", RCVGrammar.Base.RCV, rcvCommandHandler.getSubCommand().getName()));
                return true;
            }
            
            // Connections to a pluggable database are refused; the command needs the container
            // database.
            if (DatabaseUtils.isPDB(conn)) {
                ctx.writeln(RcvMessages.format("INVALID_CONNECTION", RCVGrammar.Base.RCV, rcvCommandHandler.getSubCommand().getName()));
                return true;
            }
        }
        
        try {
            // Exceptions from building the workflow skip the inner block, so onFinish and the map
            // cleanup never run for them; only the outer catch reports them.
            Workflow<?> wf = rcvCommandHandler.getWorkflowBuilder().generateBuilder(parsedCommand, conn, ctx).build();
            WorkflowLogger wfLogger = wf.getLogger();
            
            try {
                wfLogger.log(Level.FINE, "Command: " + parsedCommand.getCommand());
                // A workflow that is not applicable is only logged at FINE, and the command still
                // counts as handled.
                if (wf.isApplicable()) {
                    wf.runWithLock();
                    wfLogger.logWithTs(Level.INFO, RcvMessages.format("COMMAND_COMPLETED_SUCCESSFULLY", wf.getRcvCommand().toString().toLowerCase()));
                } else {
                    // Carriage returns and newlines are stripped so a multi-line command logs on
                    // one line.
                    wfLogger.log(Level.FINE, cmd.getSql().replaceAll("\\r|\\n", "") + " is not applicable.");
                }
            } catch (Exception e) {
                // The stack trace goes only to the FINE log. FleetAgentException messages are
                // shown as they are, while other errors are cut to their first string and wrapped
                // as UNHANDLED_EXCEPTION.
                wfLogger.info(Status.FAILED.toString());
                wfLogger.getLogger().log(Level.FINE, "-".repeat(50) + System.lineSeparator(), e);
                
                if (e instanceof FleetAgentException) {
                    wfLogger.info(e.getMessage());
                } else {
                    String error = Objects.toString(e.getMessage(), e.toString());
                    error = Utils.getFirstString(error);
                    error = RcvMessages.format("UNHANDLED_EXCEPTION", Result.getMessage(error, ErrorCode.UNHANDLED_EXCEPTION));
                    wfLogger.info(error);
                }
                
                // Failure handling runs only after the error has been reported to the user.
                wf.handleFailure();
            } finally {
                // Runs after success, after a not-applicable check, and after a failure alike.
                wf.onFinish();
                // remove from databaseMap
                if (conn != null) {
                    // Dropping both entries makes the next command rebuild the Database and
                    // re-read the unique name for this connection.
                    databaseMap.remove(conn);
                    dbUniqueNameMap.remove(conn);
                }
            }
        } catch (Exception e) {
            // The class logger may not exist yet if nothing in this command asked for it, so it is
            // created before use.
            if (logger == null) {
                RCVCommandBase.setLogger();
            }
            logger.log(Level.INFO, Status.FAILED.toString());
            logger.getLogger().log(Level.FINE, "-".repeat(50) + System.lineSeparator(), e);
            String error = Objects.toString(e.getMessage(), e.toString());
            if (!(e instanceof FleetAgentException)) {
                error = Utils.getFirstString(error);
                error = RcvMessages.format("UNHANDLED_EXCEPTION", Result.getMessage(error, ErrorCode.UNHANDLED_EXCEPTION));
            }
            logger.log(Level.WARNING, error);
        } finally {
            // This runs on every path, including after an early failure, and closes the
            // class-level logger; the next command's getLogger opens it again.
            LogManager.closeWorkflowLogger(logger);
            logger = null;
        }

        // Always true, so SQLcl treats every rcv command as handled, including invalid or rejected
        // ones.
        return true;
    }

    @Override
    protected Type createType() {
        return RCVGrammar.createType();
    }

    @Override
    public String getDescription() {
        return RcvMessages.getString("RCV_CMD_DESC");
    }
}
