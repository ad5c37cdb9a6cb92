/*
 * Keeps one context per database unique name, built once through computeIfAbsent and shared by all
 * callers and threads. The constructor resolves the metadata, scripts, log, lock and network
 * directories from RCVCommandBase a single time. It then derives the task log directory and the
 * tnsnames, sqlnet, dbnames and rcv.conf.txt paths beneath them, and the getters return these
 * fixed strings. Static helpers derive connection and job names from a unique name, create the
 * per-database directories on disk, and locate the cached oracle_base file. The wallet location
 * and the protected database cache are looked up on every call rather than stored.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.workflows.Result;

// this class represents fleet agent's context for a particular database
public class FleetAgentContext {
    /**
     * The map is private and nothing in this class removes entries, so once a context is built, it
     * and its resolved paths are reused for the life of the class.
     */
    private static ConcurrentHashMap<String, FleetAgentContext> agentContextMap = new ConcurrentHashMap<>();
    private String dbUniqueName;
    private String metadataDirectory;
    private String scriptsDirectory;
    private String logsDirectory;
    private String taskLogsDirectory;
    private String locksDirectory;
    private String networkDirectory;
    private String rcvConfFile;
    private String tnsnamesPath;
    private String dbnamesPath;
    private String sqlnetPath;
    private String connectionName;

    /**
     * Job types handed out by getJobTypes; CONFIGURE_HOST and REMOVE_METADATA_DIR, which
     * getJobName also names, are not in this list.
     */
    private static JobType[] jobTypes = new JobType[] {
        JobType.BACKUP,
        JobType.ROTATE_VPC_CREDS,
        JobType.REMOVE_LOGS,
    };

    /**
     * Stays null until the first getOracleBaseCacheFile call fills it.
     */
    private static String oracleBaseCacheFile = null;

    /**
     * The constructor runs at most once per key. A null dbUniqueName throws NullPointerException
     * because ConcurrentHashMap rejects null keys.
     */
    public static FleetAgentContext get(String dbUniqueName) {
        return agentContextMap.computeIfAbsent(dbUniqueName, FleetAgentContext::new);
    }

    private FleetAgentContext(String dbUniqueName) {
        this.dbUniqueName = dbUniqueName;
        this.metadataDirectory = RCVCommandBase.getProtectedDatabaseMetadataDirectory(dbUniqueName);
        this.scriptsDirectory = RCVCommandBase.getScriptsDirectory(dbUniqueName);
        this.logsDirectory = RCVCommandBase.getLogDirectory(dbUniqueName);
        // With a logs directory of "/x/logs" on a Unix host, this becomes "/x/logs/tasks".
        this.taskLogsDirectory = String.join(File.separator, this.logsDirectory, "tasks");
        this.locksDirectory = RCVCommandBase.getLocksDirectory(dbUniqueName);
        this.networkDirectory = RCVCommandBase.getNetworkDirectory(dbUniqueName);
        this.tnsnamesPath = String.join(File.separator, this.networkDirectory, "tnsnames.ora");
        this.sqlnetPath = String.join(File.separator, this.networkDirectory, "sqlnet.ora");
        this.dbnamesPath = String.join(File.separator, this.networkDirectory, "dbnames.ora");
        this.rcvConfFile = String.join(File.separator, this.networkDirectory, "rcv.conf.txt");

        // Computed eagerly; for example "ORCL" gives "orcl_rcv_conn".
        this.connectionName = getConnectionName(dbUniqueName);
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    /**
     * Read through the protected database cache on each call, so it reflects whatever that cache
     * holds now rather than a value fixed at construction.
     */
    public String getWalletLocation() {
        return RCVCommandBase.getProtectedDatabaseCache(dbUniqueName).getWalletLocation();
    }

    public String getMetadataDirectory() {
        return this.metadataDirectory;
    }

    public String getScriptsDirectory() {
        return this.scriptsDirectory;
    }

    public String getLogsDirectory() {
        return this.logsDirectory;
    }

    public String getLocksDirectory() {
        return this.locksDirectory;
    }

    /**
     * The network directory serves as TNS_ADMIN, since the tnsnames, sqlnet and dbnames files are
     * all placed in it.
     */
    public String getTnsAdmin() {
        return this.networkDirectory;
    }

    public String getTnsnamesPath() {
        return this.tnsnamesPath;
    }

    public String getDbNamesPath() {
        return this.dbnamesPath;
    }

    public String getSqlnetPath() {
        return this.sqlnetPath;
    }

    public String getConnectionName() {
        return this.connectionName;
    }

    /**
     * Lower-cases the name and appends a suffix, so "ORCL" gives "orcl_rcv_conn"; a null or empty
     * name gives null.
     */
    public static String getConnectionName(String dbUniqueName) {
        if (dbUniqueName != null && dbUniqueName.length() > 0) {
            return dbUniqueName.toLowerCase() + "_rcv_conn";
        }
        return null;
    }

    /**
     * Uses a prefix instead of a suffix, so "ORCL" gives "rcv_sysdba_orcl"; a null or empty name
     * gives null.
     */
    public static String getSysdbaConnectionName(String dbUniqueName) {
        if (dbUniqueName != null && dbUniqueName.length() > 0) {
            return "rcv_sysdba_" + dbUniqueName.toLowerCase();
        }
        return null;
    }

    public String getJobName(JobType type) {
        return getJobName(dbUniqueName, type);
    }

    /**
     * Keeps the name's case, unlike the connection names: "ORCL" with BACKUP gives
     * "ORCL_rcv_backup". CONFIGURE_HOST is host-wide and carries no database prefix. Any type not
     * listed returns null, and a null type throws NullPointerException from the enum switch.
     */
    public static String getJobName(String dbUniqueName, JobType type) {
        switch (type) {
            case BACKUP:
                return dbUniqueName + "_rcv_backup";
                
            case CONFIGURE_HOST:
                return "rcv_configure_host";
                
            case ROTATE_VPC_CREDS:
                return dbUniqueName + "_rcv_rotate_vpc_creds";
                
            case REMOVE_METADATA_DIR:
                return dbUniqueName + "_rcv_remove_metadata_dir";
                
            case REMOVE_LOGS:
                return dbUniqueName + "_rcv_remove_logs";

            default:
                return null;
        }
    }

    public ProtectedDatabaseCache getProtectedDatabaseCache() {
        return RCVCommandBase.getProtectedDatabaseCache(dbUniqueName);
    }

    // returns true if any directory was created
    public static boolean createDatabaseDirectory(String dbUniqueName) {
        // Set as soon as any missing directory is created; directories that already exist are left
        // untouched.
        boolean updated = false;

        String[] directories = new String[] {
            RCVCommandBase.getProtectedDatabaseMetadataDirectory(dbUniqueName),
            RCVCommandBase.getNetworkDirectory(dbUniqueName),
            RCVCommandBase.getWalletDirectory(dbUniqueName),
            RCVCommandBase.getScriptsDirectory(dbUniqueName),
            RCVCommandBase.getLogDirectory(dbUniqueName),
            RCVCommandBase.getLocksDirectory(dbUniqueName),
        };

        // Null paths are skipped, and createDirectories also makes missing parents. The first
        // IOException ends the loop by throwing the Result error, and directories made before it
        // stay on disk.
        for (String d : directories) {
            if (d != null) {
                Path path = Paths.get(d);
                if (!Files.exists(path)) {
                    try {
                        Files.createDirectories(path);
                        updated = true;
                    } catch (IOException e) {
                        throw Result.directoryCreationError(d, e);
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Builds the path lazily from user.home, for example "/home/oracle/.rcv/oracle_base".
     * Concurrent first callers compute the same string.
     */
    public static String getOracleBaseCacheFile() {
        if (null == oracleBaseCacheFile) {
            oracleBaseCacheFile = String.join(File.separator, System.getProperty("user.home"), ".rcv", "oracle_base");
        }
        return oracleBaseCacheFile;
    }

    public String getTaskLogsDirectory() {
        return this.taskLogsDirectory;
    }

    public String getRcvConfFile() {
        return this.rcvConfFile;
    }

    /**
     * Returns the static array itself, not a copy.
     */
    public static JobType[] getJobTypes() {
        return jobTypes;
    }
}
