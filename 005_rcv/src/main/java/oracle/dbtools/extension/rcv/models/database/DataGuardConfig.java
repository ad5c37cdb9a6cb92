/*
 * Builds a picture of a Data Guard setup for one database: the primary's connection details, the
 * member databases read from v$dataguard_config joined with v$archive_dest, and this database's
 * own role among them. The two getDataGuardConfig factories fill a Builder, run
 * fetchPrimaryInformation and getMembers, build, and cache the result in a static map keyed by
 * lowercased db unique name. One factory opens its own SYSDBA connection to the primary from
 * supplied credentials; the other reuses a connection the caller already holds. close() closes a
 * dedicated primary connection and evicts the instance from the cache. An optional JSON file of
 * remote member details can be validated or merged into the members.
 */
package oracle.dbtools.extension.rcv.models.database;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.utils.JDBCUtils;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.SqlPlusUtils;

/**
 * Representation of a Data Guard configuration for a database.
 * This will provide information about the database and its Data Guard setup,
 * including primary and standby databases, database configuration, and Data Guard status.
 * Configurations will be cached to avoid repeated queries to the database.
 */
public class DataGuardConfig implements DatabaseConfig, AutoCloseable {

    /**
     * Role passed both when opening the primary JDBC connection and when saving it as a named
     * connection.
     */
    private static final String PRIMARY_CONNECTION_ROLE = "SYSDBA";
    /**
     * Returns one row combining the password file name, the instance host name and the OS username
     * of the server process behind the current session. Because the three parts are cross joined,
     * an empty part yields no row, and fetchPrimaryInformation then leaves the builder's primary
     * fields unchanged. Only the first row is read.
     */
    private static final String FETCH_PRIMARY_INFO = """
            WITH pf AS (
                SELECT file_name
                FROM v$passwordfile_info
            ),
            inst AS (
                SELECT host_name
                FROM v$instance
            ),
            osuser AS (
                SELECT username
                FROM v$process
                WHERE addr = (
                    SELECT paddr
                    FROM v$session
                    WHERE sid = (
                        SELECT sid
                        FROM v$mystat
                        WHERE ROWNUM = 1
                    )
                )
            )
            SELECT pf.file_name,
                   inst.host_name,
                   osuser.username AS username
            FROM pf
            CROSS JOIN inst
            CROSS JOIN osuser""";
    /**
     * The left outer join keeps members that have no matching archive destination, with
     * DESTINATION and STATUS null. If several destinations match one member, several rows come
     * back and getMembers keeps the last one read.
     */
    private static final String FETCH_MEMBER_INFO = 
            """
            SELECT c.db_unique_name
                 , c.dest_role
                 , c.parent_dbun
                 , d.destination
                 , d.status
              FROM v$dataguard_config c
            LEFT OUTER JOIN v$archive_dest d ON d.db_unique_name = c.db_unique_name""";
    /**
     * Field names expected in each object of the member configuration JSON array.
     */
    private static final String DB_UNIQUE_NAME_FIELD = "dbUniqueName";
    private static final String ORACLE_HOME_FIELD = "oracleHome";
    private static final String PASSWORD_FILE_FIELD = "passwordFile";
    private static final String HOSTNAMES_FIELD = "hostnames";

    /**
     * Status values as reported in the archive destination STATUS column; parseStatus turns any
     * value it cannot match into null.
     */
    public enum DataGuardStatus {

        VALID(), INACTIVE(), DEFERRED(), ERROR(), DISABLED(), BAD_PARAM(), ALTERNATE(), FULL();

        private final String displayName;

        private DataGuardStatus() {
            // Display name is the constant name with underscores turned to spaces, so BAD_PARAM
            // displays as "BAD PARAM".
            this.displayName = this.name().replace('_', ' ');
        }

        /**
         * Null gives null. Otherwise the trimmed input matches either the display name or the
         * constant name, ignoring case, so " bad param " and "BAD_PARAM" both give BAD_PARAM.
         * Anything else throws IllegalArgumentException.
         */
        public static DataGuardStatus fromDisplayName(String status) {
            if (status == null) {
                return null;
            }
            return Arrays.stream(DataGuardStatus.values())
                .filter(s -> s.displayName.equalsIgnoreCase(status.trim())
                         ||  s.name().equalsIgnoreCase(status.trim()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown status: " + status));
        }

        public boolean isValid() {
            return this == VALID;
        }
    }

    /**
     * Enum representing the roles a database can have in a Data Guard configuration.
     * The roles are defined as PRIMARY, PHYSICAL_STANDBY, LOGICAL_STANDBY, SNAPSHOT_STANDBY, FAR_SYNC, and UNKNOWN.
     */
    public enum DataGuardRole {
        /**
         * Display names are the DEST_ROLE texts matched by fromDisplayName, e.g. "PHYSICAL
         * STANDBY" maps to PHYSICAL_STANDBY.
         */
        PRIMARY("PRIMARY DATABASE"), PHYSICAL_STANDBY("PHYSICAL STANDBY"), LOGICAL_STANDBY("LOGICAL STANDBY"),
        SNAPSHOT_STANDBY("SNAPSHOT STANDBY"), FAR_SYNC("FAR SYNC STANDBY"), UNKNOWN("UNKNOWN");

        private final String displayName;

        DataGuardRole(String name) {
            this.displayName = name;
        }

        /**
         * Unlike the status lookup, null gives UNKNOWN here. Trimmed case-insensitive matching
         * accepts either "far sync standby" or "FAR_SYNC"; an unmatched text throws, and parseRole
         * turns that into UNKNOWN.
         */
        public static DataGuardRole fromDisplayName(String role) {
            if (role == null) {
                return UNKNOWN;
            }
            return Arrays.stream(DataGuardRole.values())
                .filter(r -> r.displayName.equalsIgnoreCase(role.trim())
                         ||  r.name().equalsIgnoreCase(role.trim()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown role: " + role));
        }
        public boolean isPrimary() {
            return this == PRIMARY;
        }   
        public boolean isPhysicalStandby() {
            return this == PHYSICAL_STANDBY;
        }
        public boolean isLogicalStandby() {
            return this == LOGICAL_STANDBY;
        }
        public boolean isSnapshotStandby() {
            return this == SNAPSHOT_STANDBY;
        }
        public boolean isFarSync() {
            return this == FAR_SYNC;
        }
        public boolean isUnknown() {
            return this == UNKNOWN;
        }
    }

    /** Data Guard members keyed by lowercase db unique name. */
    Map<String, DataGuardMember> members = null;
    /** Database connection for this instance. */
    Connection connection;

    /***************************** Primary DG fields ****************************** */
    /** db Unique Name of the primary database. */
    private String primaryDbUniqueName;

    /** Connection descriptor connection to the primary database with SYSDBA role. */
    private String primaryConnectionDescriptor;

    /** Password file location on the primary database server. */
    private String primaryPasswordFile;

    /** Host name of the primary database server. */
    private String primaryHostname;

    /** OS username of the primary database server process. */
    private String primaryUsername;

    /** primary SYSDBA user for the primary connection. */
    private String primarySYSDBAUser;

    /** primary SYSDBA password for the primary connection. */
    private char[] primarySYSDBAPassword;

    /** Connection to the primary database. */
    private Connection primaryConnection;

    /** Db Unique Names of standby databases connected to this primary. */
    private List<String> standbyDbUniqueNames;

    /** Flag indicating if the database is using ASM storage. */
    private boolean isAsm;

    /***************************** Builder fields ****************************** */

    /** Full database configuration. */
    FullDatabaseConfig databaseConfig;

    /** Unique name of the database this configuration represents. */
    private String dbUniqueName;

    /** SYSBACKUP username login. */
    private String sysbackupUsername;

    /** Role of the database in the Data Guard configuration. */
    private DataGuardRole role;

    /** Status of the Data Guard configuration. */
    private String status;
    
    /** Password file location on the database server. */
    private String passwordFile;

    /** oracle sid. */
    private String oracleSid;

    /** oracle home. */
    private String oracleHome;

    /** Wallet path. */
    private String walletPath;

    /** Cache for storing DataGuardConfig instances by database unique name. */
    private static ConcurrentHashMap<String, DataGuardConfig> dgConfigMap = new ConcurrentHashMap<>();

    /**
     * Constructs a DataGuardConfig instance using a builder pattern.
     */
    private DataGuardConfig(Builder builder) {
        // Builder values are copied by reference, so the maps, lists, connections and password
        // array are shared with what the factories passed in; only the role is computed rather
        // than copied.
        this.members = builder.members;
        this.connection = builder.connection;
        this.primaryDbUniqueName = builder.primaryDbUniqueName;
        this.primaryConnectionDescriptor = builder.primaryConnectionDescriptor;
        this.primaryPasswordFile = builder.primaryPasswordFile;
        this.primaryHostname = builder.primaryHostname;
        this.primaryUsername = builder.primaryUsername;
        this.primaryConnection = builder.primaryConnection;
        this.primarySYSDBAUser = builder.primarySYSDBAUser;
        this.primarySYSDBAPassword = builder.primarySYSDBAPassword;
        this.databaseConfig = builder.databaseConfig;
        this.standbyDbUniqueNames = builder.standbyDbUniqueNames;
        this.dbUniqueName = builder.dbUniqueName;
        this.sysbackupUsername = builder.sysbackupUsername;
        // The role is taken from this database's own row in the member view. It becomes UNKNOWN
        // when the members were not loaded or that row is missing or has no role.
        this.role = findRole(builder.members, builder.dbUniqueName);
        this.status = builder.status;
        this.passwordFile = builder.passwordFile;
        this.oracleSid = builder.oracleSid;
        this.oracleHome = builder.oracleHome;   
        this.walletPath = builder.walletPath;
        this.isAsm = builder.isAsm;
        // Runs inside build(), before the factory puts this instance in the cache, so the logged
        // size does not count it.
        RCVCommandBase.getLogger().getLogger().log(java.util.logging.Level.FINE, 
            "DataGuardConfig cache size={0}", dgConfigMap.size());
    }

    /**
     * The credential-based factory wipes the caller's password array with '\0' after connecting,
     * and the builder kept that same array, so getPrimarySYSDBAPassword returns the wiped array.
     */
    public String getPrimaryDbUniqueName() { return primaryDbUniqueName; }
    public String getPrimaryConnectionDescriptor() { return primaryConnectionDescriptor; }
    public Connection getPrimaryConnection() { return primaryConnection; }
    public String getPrimaryPasswordFile() { return primaryPasswordFile; }
    public String getPrimaryHostname() { return primaryHostname; }
    public String getPrimaryUsername() { return primaryUsername; }
    public String getPrimarySYSDBAUser() { return primarySYSDBAUser; }
    public char[] getPrimarySYSDBAPassword() { return primarySYSDBAPassword; }
    public FullDatabaseConfig getDatabaseConfig() { return databaseConfig; }
    public List<String> getStandbyDbUniqueNames() { return standbyDbUniqueNames; }
    /**
     * True when the password file path starts with "+", e.g. "+DATA/orapwdb" gives true and
     * "/u01/dbs/orapwdb" gives false.
     */
    public boolean isAsm() { return isAsm; }

    @Override
    public String getDbUniqueName() { return dbUniqueName; }
    public String getSysbackupUsername() { return sysbackupUsername; }
    public DataGuardRole getRole() { return role; }
    public String getStatus() { return status; }
    public String getPasswordFile() { return passwordFile; }
    @Override
    public String getOracleSid() { return oracleSid; }
    @Override
    public String getOracleHome() { return oracleHome; }
    public String getWalletPath() { return walletPath; }

    /**
     * Gets all databases in the Data Guard configuration.
     * @return Unmodifiable map of database names to their configurations
     */
    public Map<String, DataGuardMember> getMembers() {
        // Members are null when no member query ran, as in the credential factory when no primary
        // connection was made. The returned view wraps the current map, so a later refreshMembers,
        // which swaps in a new map, is not seen through it; the member objects themselves stay
        // mutable.
        if (members == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(members);
    }

    /**
     * Gets the number of standby databases in the Data Guard configuration.
     * @return Number of standby databases
     */
    public int getStandbyCount() {
        int standbys = 0;
        // A config whose members were never loaded counts no standbys. Only physical standby
        // and far sync members are counted; logical and snapshot standbys are not.
        for (DataGuardMember member : getMembers().values()) {
            if (member.getRole().isPhysicalStandby() || member.getRole().isFarSync()) {
                standbys++;
            }
        }
        return standbys;
    }

    /**
     * Re-queries members over the given connection and re-derives this database's role; all other
     * fields keep their values. Because close() compares primaryConnection with this field,
     * swapping the connection changes whether close() closes the primary connection.
     */
    public void refreshMembers(Connection connection) {
        this.connection = connection;
        this.members = getMembers(connection);
        this.role = findRole(this.members, this.dbUniqueName);
    }

    /**
     * Applies an optional configuration file of remote Data Guard member details.
     * @param configPath optional JSON file path
     */
    public void applyMemberConfiguration(String configPath) {
        // Uses this config's current members; when they were never loaded the file is still read
        // and validated, but nothing is applied.
        applyMemberConfiguration(members, configPath);
    }

    /**
     * Applies an optional configuration file of remote Data Guard member details.
     * @param members Data Guard members to enrich
     * @param configPath optional JSON file path
     */
    public static void applyMemberConfiguration(Map<String, DataGuardMember> members, String configPath) {
        // A null or blank path is a no-op. The file is read before the null-members check, so an
        // invalid file throws IllegalArgumentException even when there is nothing to enrich.
        if (configPath == null || configPath.isBlank()) {
            return;
        }
        Map<String, DataGuardMember> configuredMembers = readMemberConfiguration(configPath);
        if (members == null) {
            return;
        }
        for (DataGuardMember member : members.values()) {
            if (member == null || member.getDbUniqueName() == null) {
                continue;
            }
            // Lookup is by lowercased name, matching how readMemberConfiguration keys its map.
            // Members absent from the file keep their values, and file entries matching no member
            // are ignored.
            DataGuardMember configured = configuredMembers.get(member.getDbUniqueName().toLowerCase(Locale.ROOT));
            if (configured != null) {
                // All three remote fields are replaced together, so a matched member ends with
                // hasRemoteConfiguration true.
                member.setOracleHome(configured.getOracleHome());
                member.setPasswordFile(configured.getPasswordFile());
                member.setHostnames(configured.getHostnames());
            }
        }
    }

    /**
     * Validates an optional member configuration file without applying it.
     * @param configPath optional JSON file path
     */
    public static void validateMemberConfiguration(String configPath) {
        // Runs the same parsing and checks as applying, discarding the result, so it throws
        // exactly when applying the same file would.
        if (configPath == null || configPath.isBlank()) {
            return;
        }
        readMemberConfiguration(configPath);
    }

    /**
     * Parses the file into members keyed by lowercased dbUniqueName, each carrying only
     * oracleHome, passwordFile and hostnames. Every failure surfaces as IllegalArgumentException.
     */
    private static Map<String, DataGuardMember> readMemberConfiguration(String configPath) {
        Path path = Paths.get(configPath);
        // A relative path is rejected before any file access.
        if (!path.isAbsolute()) {
            throw new IllegalArgumentException(RcvMessages.getString("REDO_TRANSPORT_CONFIG_PATH_ERROR"));
        }
        Map<String, DataGuardMember> configuredMembers = new LinkedHashMap<>();
        // Entries missing a required field are skipped and only the first such message is kept. It
        // is thrown only if no entry is complete. Example: [{"dbUniqueName":"a"}, a full entry for
        // "b"] returns just "b", while [{"dbUniqueName":"a"}] throws the oracleHome message.
        String firstIncompleteEntryError = null;
        // The stream opened here is not its own resource; it is released through the reader's
        // close at the end of the try.
        try (JsonReader reader = Json.createReader(Files.newInputStream(path))) {
            // A top-level value that is not an array fails here with a JSON parsing exception, a
            // RuntimeException that the catch below wraps with the path.
            JsonArray entries = reader.readArray();
            // An empty array [] is rejected at once, before any entry is looked at.
            if (entries.isEmpty()) {
                throw configurationFileError(RcvMessages.getString("REDO_TRANSPORT_CONFIG_EMPTY_ERROR"));
            }
            for (JsonValue entry : entries) {
                // A non-object entry aborts the whole file instead of being skipped like an
                // incomplete one.
                if (entry.getValueType() != JsonValue.ValueType.OBJECT) {
                    throw configurationFileError(RcvMessages.getString("REDO_TRANSPORT_CONFIG_ENTRY_OBJECT_ERROR"));
                }
                JsonObject object = entry.asJsonObject();
                // All four fields are read before the completeness checks, so a wrongly typed
                // field throws even in an entry that would have been skipped.
                String dbUniqueName = getTextValue(object, DB_UNIQUE_NAME_FIELD);
                String oracleHome = getTextValue(object, ORACLE_HOME_FIELD);
                String passwordFile = getTextValue(object, PASSWORD_FILE_FIELD);
                List<String> hostnames = getHostnames(object);
                // Checks run in this order, so an entry missing both dbUniqueName and oracleHome
                // reports only the dbUniqueName message.
                if (dbUniqueName == null || dbUniqueName.isBlank()) {
                    firstIncompleteEntryError = firstError(firstIncompleteEntryError,
                        RcvMessages.getString("REDO_TRANSPORT_CONFIG_DB_UNIQUE_NAME_ERROR"));
                    continue;
                }
                if (oracleHome == null || oracleHome.isBlank()) {
                    firstIncompleteEntryError = firstError(firstIncompleteEntryError,
                        RcvMessages.getString("REDO_TRANSPORT_CONFIG_ORACLE_HOME_ERROR"));
                    continue;
                }
                if (passwordFile == null || passwordFile.isBlank()) {
                    firstIncompleteEntryError = firstError(firstIncompleteEntryError,
                        RcvMessages.getString("REDO_TRANSPORT_CONFIG_PASSWORD_FILE_ERROR"));
                    continue;
                }
                // Hostnames that were all blank were dropped by getHostnames, so ["", " "] also
                // lands here.
                if (hostnames.isEmpty()) {
                    firstIncompleteEntryError = firstError(firstIncompleteEntryError,
                        RcvMessages.getString("REDO_TRANSPORT_CONFIG_HOSTNAMES_ERROR"));
                    continue;
                }
                // Role, parent, destination and status stay null; these members are only carriers
                // for the remote details.
                DataGuardMember member = new DataGuardMember(dbUniqueName, null, null, null, null);
                member.setOracleHome(oracleHome);
                member.setPasswordFile(passwordFile);
                member.setHostnames(hostnames);
                // Keys are lowercased, so "Stby" and "STBY" collide and the later entry replaces
                // the earlier one.
                configuredMembers.put(dbUniqueName.toLowerCase(Locale.ROOT), member);
            }
        } catch (IOException | RuntimeException e) {
            // IllegalArgumentExceptions raised above already carry a formatted message and pass
            // through unchanged; IOExceptions and other runtime errors are wrapped with the path
            // and their message.
            if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e;
            }
            throw new IllegalArgumentException(
                RcvMessages.format("REDO_TRANSPORT_CONFIG_FILE_ERROR", configPath + ": " + e.getMessage()), e);
        }
        // Reached only when the array had entries but none were complete; an earlier incomplete
        // entry's message is preferred over the generic empty message.
        if (configuredMembers.isEmpty()) {
            throw configurationFileError(firstIncompleteEntryError == null
                ? RcvMessages.getString("REDO_TRANSPORT_CONFIG_EMPTY_ERROR")
                : firstIncompleteEntryError);
        }
        return configuredMembers;
    }

    /**
     * A missing field or JSON null gives null, which the caller treats as absent. A non-string
     * value throws at once. Strings are returned untrimmed, so a value of only spaces fails the
     * caller's isBlank check.
     */
    private static String getTextValue(JsonObject object, String fieldName) {
        JsonValue value = object.get(fieldName);
        if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
            return null;
        }
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            throw configurationFileError(RcvMessages.format("REDO_TRANSPORT_CONFIG_VALUE_ERROR", fieldName));
        }
        return ((JsonString) value).getString();
    }

    /**
     * A missing or null field gives an empty list. A non-array value or any non-string element
     * throws. Elements are trimmed and blanks dropped, e.g. [" db1 ", "", "db2"] gives ["db1",
     * "db2"].
     */
    private static List<String> getHostnames(JsonObject object) {
        JsonValue value = object.get(HOSTNAMES_FIELD);
        if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
            return Collections.emptyList();
        }
        if (value.getValueType() != JsonValue.ValueType.ARRAY) {
            throw configurationFileError(RcvMessages.getString("REDO_TRANSPORT_CONFIG_HOSTNAMES_ERROR"));
        }
        List<String> hostnames = new ArrayList<>();
        for (JsonValue hostname : value.asJsonArray()) {
            if (hostname.getValueType() != JsonValue.ValueType.STRING) {
                throw configurationFileError(RcvMessages.getString("REDO_TRANSPORT_CONFIG_HOSTNAMES_ERROR"));
            }
            String hostnameValue = ((JsonString) hostname).getString().trim();
            if (!hostnameValue.isBlank()) {
                hostnames.add(hostnameValue);
            }
        }
        return hostnames;
    }

    /**
     * Keeps the earliest message: once current is non-null, later candidates are ignored.
     */
    private static String firstError(String current, String candidate) {
        return current == null ? candidate : current;
    }

    /**
     * Wraps a detail message in the common file-error message; the callers throw the result.
     */
    private static IllegalArgumentException configurationFileError(String detail) {
        return new IllegalArgumentException(RcvMessages.format("REDO_TRANSPORT_CONFIG_FILE_ERROR", detail));
    }

    /**
     * Retrieves or creates a DataGuardConfig instance for the specified database.
     * 
     * @param databaseConfig Database configuration
     * @param sysbackupUsername SYSBACKUP username
     * @param primaryDbUniqueName Primary database unique name
     * @param primaryConnectionDescriptor Primary connection descriptor
     * @param primarySYSDBAUser Primary SYSDBA username
     * @param primarySYSDBAPassword Primary SYSDBA password
     * @param walletPath Path to the wallet directory
     * @return Optional containing the DataGuardConfig instance
     */
    public static Optional<DataGuardConfig> getDataGuardConfig(
            DatabaseConfig databaseConfig,
            String sysbackupUsername,
            String primaryDbUniqueName,
            String primaryConnectionDescriptor,
            String primarySYSDBAUser,
            char[] primarySYSDBAPassword,
            String walletPath
    ) {
        // Check if the configuration is already cached
        String dbUniqueName = databaseConfig.getDbUniqueName().toLowerCase();
        // A cache hit returns at once, ignoring every other argument, so the password array is not
        // wiped on this path. The key here comes from toLowerCase() with the default locale, while
        // the other factory uses Locale.ROOT.
        if (dgConfigMap.containsKey(dbUniqueName)) {
            return Optional.of(dgConfigMap.get(dbUniqueName));
        }

        // Create a new Builder instance
        Builder builder = new Builder()
                .dbUniqueName(dbUniqueName);
        // The builder keeps the caller's array itself, which the finally block below overwrites.
        builder.primaryDbUniqueName = primaryDbUniqueName;
        builder.primaryConnectionDescriptor = primaryConnectionDescriptor;
        builder.primarySYSDBAUser = primarySYSDBAUser;
        builder.primarySYSDBAPassword = primarySYSDBAPassword;

        // Uses the given config if it is already a FullDatabaseConfig, otherwise looks one up by
        // name. If none is found the field stays null, and the later null checks depend on that.
        if (databaseConfig instanceof FullDatabaseConfig) {
            builder.databaseConfig = (FullDatabaseConfig) databaseConfig;
        } else {
            Optional<FullDatabaseConfig> oFullDatabaseConfig = FullDatabaseConfig.getDatabaseConfig(dbUniqueName);
            if (oFullDatabaseConfig.isPresent()) {
                builder.databaseConfig = oFullDatabaseConfig.get();
            } else {
                builder.databaseConfig = null;
            }
        }

        builder.sysbackupUsername = sysbackupUsername;
        builder.oracleHome = databaseConfig.getOracleHome();
        builder.oracleSid = databaseConfig.getOracleSid();
        builder.walletPath = walletPath;
        // The password file is read locally through SQL*Plus with this database's home and SID.
        // When that gives null, the value stored in the full config is used instead.
        builder.passwordFile = SqlPlusUtils.getRowFromSQLPlus(databaseConfig.getOracleHome(),
                databaseConfig.getOracleSid(), 
                "SELECT file_name FROM v$passwordfile_info");
        if (builder.passwordFile == null && builder.databaseConfig != null) {
            builder.passwordFile = builder.databaseConfig.getPasswordFile();
        }    

        // A path starting with "+", such as "+DATA/orapw", marks ASM storage.
        builder.isAsm = builder.passwordFile != null && builder.passwordFile.startsWith("+");
        
        // Any exception from connecting, saving, fetching or querying is logged as a warning and
        // swallowed. The config is still built with whatever fields were set, possibly without a
        // primary connection or members.
        try {
            // The secret wrapper is closed when this inner block ends, so it serves only the
            // connect and the named-connection save.
            try (TextSecret primaryPassword = 
                    Secrets.instance().of(primarySYSDBAPassword, false)) {
                builder.primaryConnection = oracle.dbtools.extension.rcv.utils.JDBCUtils
                        .getConnection(primarySYSDBAUser, primaryPassword, primaryConnectionDescriptor,
                            PRIMARY_CONNECTION_ROLE, walletPath, primaryDbUniqueName, false);
                // The identity hash identifies this connection object in the log.
                RCVCommandBase.getLogger().getLogger().log(java.util.logging.Level.FINE,
                    "DataGuardConfig primary connection created db={0} configId={1}",
                    new Object[]{dbUniqueName, System.identityHashCode(builder.primaryConnection)});
                // Store the connection in the manager
                NamedConnectionsManager.saveConnection(
                        FleetAgentContext.getSysdbaConnectionName(primaryDbUniqueName),
                        primaryConnectionDescriptor, primarySYSDBAUser, primaryPassword, PRIMARY_CONNECTION_ROLE);
            }
            // Fetch primary information if connection succeeded
            fetchPrimaryInformation(builder);
            // Query members if we have a primary connection
            if (builder.primaryConnection != null) {
                // Without a primary connection the members stay null, so the role becomes UNKNOWN
                // and getMembers() returns an empty map.
                builder.members = getMembers(builder.primaryConnection);
            }
        } catch (Exception e) {
            RCVCommandBase.getLogger().log(java.util.logging.Level.WARNING,
                    RcvMessages.format("REDO_TRANSPORT_PRIMARY_CONNECTION_FAILED", e.getMessage()));
        } finally {
            // The wipe runs on success and failure alike. Setting the parameter to null only
            // clears the local reference; the builder still holds the zero-filled array.
            if (primarySYSDBAPassword != null) {
                Arrays.fill(primarySYSDBAPassword, '\0');
                primarySYSDBAPassword = null;
            }
        }

        // Build and cache the configuration; a config without a primary connection is not cached,
        // so a later call can try again.
        DataGuardConfig config = builder.build();
        if (builder.primaryConnection != null) {
            // putIfAbsent keeps an entry another thread cached first; this new config is still
            // returned, just not cached.
            dgConfigMap.putIfAbsent(dbUniqueName, config);
        }

        // Return the new configuration
        return Optional.of(config);
    }

    /**
     * Retrieves or creates a DataGuardConfig instance when the caller already owns
     * a database connection.
     *
     * @param databaseConfig database configuration for the connected database
     * @param connection active connection to reuse for Data Guard metadata calls
     * @param passwordFile password file reported by the database, when known
     * @return optional DataGuardConfig instance
     */
    public static Optional<DataGuardConfig> getDataGuardConfig(DatabaseConfig databaseConfig, Connection connection,
            String passwordFile) {
        // The only path that returns an empty Optional; a null connection is never cached.
        if (databaseConfig == null || connection == null) {
            return Optional.empty();
        }

        String dbUniqueName = databaseConfig.getDbUniqueName().toLowerCase(Locale.ROOT);
        DataGuardConfig cached = dgConfigMap.get(dbUniqueName);
        // On a cache hit only the connection, members and role are refreshed; the primary details
        // stay as first fetched.
        if (cached != null) {
            cached.refreshMembers(connection);
            return Optional.of(cached);
        }

        // The caller's connection serves as both connection and primaryConnection. Because these
        // are the same object, close() leaves it open and the caller keeps ownership.
        Builder builder = new Builder().dbUniqueName(dbUniqueName);
        builder.connection = connection;
        builder.primaryConnection = connection;
        // The connected database is itself recorded as the primary on this path.
        builder.primaryDbUniqueName = dbUniqueName;
        builder.databaseConfig = databaseConfig instanceof FullDatabaseConfig
                ? (FullDatabaseConfig) databaseConfig
                : FullDatabaseConfig.getDatabaseConfig(dbUniqueName).orElse(null);
        builder.oracleHome = databaseConfig.getOracleHome();
        builder.oracleSid = databaseConfig.getOracleSid();
        // No connection is opened here, so no wallet is needed.
        builder.walletPath = null;
        builder.passwordFile = passwordFile;
        if (builder.passwordFile == null && builder.databaseConfig != null) {
            builder.passwordFile = builder.databaseConfig.getPasswordFile();
        }
        builder.isAsm = builder.passwordFile != null && builder.passwordFile.startsWith("+");

        // After the query, each primary field it could not fill falls back to a local value: this
        // database's password file, the local host name, and the OS user from the full config. If
        // the query fails, primaryHostname ends up as RCVContext.getLocalHost().
        fetchPrimaryInformation(builder);
        if (builder.primaryPasswordFile == null) {
            builder.primaryPasswordFile = builder.passwordFile;
        }
        if (builder.primaryHostname == null) {
            builder.primaryHostname = RCVContext.getLocalHost();
        }
        if (builder.primaryUsername == null && builder.databaseConfig != null) {
            builder.primaryUsername = builder.databaseConfig.getOracleUser();
        }
        // Members are always queried on this path, so the role is derived from this database's own
        // row.
        builder.members = getMembers(connection);

        DataGuardConfig config = builder.build();
        dgConfigMap.putIfAbsent(dbUniqueName, config);
        return Optional.of(config);
    }

    /**
     * Returns a mutable map keyed by lowercased db unique name; a null connection gives an empty
     * map. On a query failure the warning is logged and the rows read so far are returned. The
     * connection is never closed here, since the caller owns it.
     */
    public static Map<String, DataGuardMember> getMembers(java.sql.Connection connection) {
        Map<String, DataGuardMember> members = new HashMap<>();
        if (connection == null) {
            return members;
        }
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = connection.prepareStatement(FETCH_MEMBER_INFO);
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                String dbUniqueName = resultSet.getString("DB_UNIQUE_NAME");
                String role = resultSet.getString("DEST_ROLE");
                String parentDbUniqueName = resultSet.getString("PARENT_DBUN");
                String destination = resultSet.getString("DESTINATION");
                String status = resultSet.getString("STATUS");
                // Roles and statuses are parsed leniently: unknown roles become UNKNOWN, while a
                // null role and any unknown or null status become null.
                DataGuardMember member = new DataGuardMember(dbUniqueName, parseRole(role), 
                    parentDbUniqueName, destination, parseStatus(status));
                    // Rows with a null db unique name are dropped after the member is built.
                    if (dbUniqueName != null) {
                    members.put(dbUniqueName.toLowerCase(Locale.ROOT), member);
                }
            }
        } catch (Exception e) {
            RCVCommandBase.getLogger().log(java.util.logging.Level.WARNING,
                    RcvMessages.format("REDO_TRANSPORT_PRIMARY_INFO_FETCH_FAILED", e.getMessage()));
            return members;
        } finally {
            // Closes only the statement and result set; the connection stays open.
            JDBCUtils.close(preparedStatement, resultSet);
        }
        return members;
    }
    /**
     * Null stays null rather than UNKNOWN, so a member's role can be null when DEST_ROLE is null.
     */
    private static DataGuardRole parseRole(String role) {
        if (role == null) {
            return null;
        }
        try {
            return DataGuardRole.fromDisplayName(role);
        } catch (IllegalArgumentException e) {
            return DataGuardRole.UNKNOWN;
        }
    }

    /**
     * Null and unrecognized statuses both give null, so a null status does not tell the two apart.
     */
    private static DataGuardStatus parseStatus(String status) {
        if (status == null) {
            return null;
        }
        try {
            return DataGuardStatus.fromDisplayName(status);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lowercases the name before lookup to match the member keys. A null map, null name, missing
     * row or null role each give UNKNOWN.
     */
    private static DataGuardRole findRole(Map<String, DataGuardMember> members, String dbUniqueName) {
        if (members == null || dbUniqueName == null) {
            return DataGuardRole.UNKNOWN;
        }
        DataGuardMember member = members.get(dbUniqueName.toLowerCase(Locale.ROOT));
        if (member == null || member.getRole() == null) {
            return DataGuardRole.UNKNOWN;
        }
        return member.getRole();
    }

    /**
     * Fetch primary information using a single SQL query.
     */
    private static void fetchPrimaryInformation(Builder builder) {
        // Fills the builder's primary password file, host name and OS username from the first row
        // only. On any failure it logs and leaves those fields as they were, which lets the
        // connection-reuse factory apply its fallbacks.
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        
        try {
            // Needs builder.primaryConnection; when it is null the NullPointerException is caught
            // below like any query error.
            preparedStatement = builder.primaryConnection.prepareStatement(FETCH_PRIMARY_INFO);
            resultSet = preparedStatement.executeQuery();
        
            if (resultSet.next()) {
                builder.primaryPasswordFile = resultSet.getString("FILE_NAME");
                builder.primaryHostname = resultSet.getString("HOST_NAME");
                builder.primaryUsername = resultSet.getString("USERNAME");
            }
        } catch (Exception e) {
            RCVCommandBase.getLogger().log(java.util.logging.Level.WARNING,
                    RcvMessages.format("REDO_TRANSPORT_PRIMARY_INFO_FETCH_FAILED", e.getMessage()));
        } finally {
            // The connection is left open; ownership stays with the factory or caller.
            JDBCUtils.close(preparedStatement, resultSet);
        }
    }

    /**
     * Builder class for constructing DataGuardConfig instances.
     */
    private static class Builder {
        /**
         * Fields mirror the config; the factories assign them directly, which the enclosing class
         * can do even though they are private.
         */
        private Map<String, DataGuardMember> members;
        private Connection connection;
        private String primaryDbUniqueName;
        private String primaryConnectionDescriptor;
        private String primaryPasswordFile;
        private String primaryHostname;
        private String primaryUsername;
        private Connection primaryConnection;
        private String primarySYSDBAUser;
        private char[] primarySYSDBAPassword;
        private boolean isAsm;

        /** Full database configuration. */
        FullDatabaseConfig databaseConfig;

        /** Db Unique Names of standby databases connected to this primary. */
        private List<String> standbyDbUniqueNames;

        private String dbUniqueName;
        private String sysbackupUsername;
        private String status;
        private String passwordFile;
        private String oracleSid;
        private String oracleHome;
        private String walletPath;

        /**
         * Sets the database unique name.
         * @param dbUniqueName The database unique name
         * @return This builder instance for method chaining
         */
        public Builder dbUniqueName(String dbUniqueName) {
            // Stores the name as given; both factories pass a lowercased name, matching the cache
            // and member keys.
            this.dbUniqueName = dbUniqueName;
            return this;
        }

        /**
         * Builds the DataGuardConfig instance.
         * @return A new DataGuardConfig instance
         */
        public DataGuardConfig build() {
            // Each call makes a new instance from the current builder values; the role is worked
            // out in the constructor.
            return new DataGuardConfig(this);
        }
    }

    /**
     * Gets the number of cached configurations.
     * @return Number of cached configurations
     */
    public static int getCachedConfigCount() {
        // Counts only cached configs: credential configs built without a primary connection and
        // closed configs are not included.
        return dgConfigMap.size();
    }

    /**
     * Closes any dedicated primary connection owned by this config.
     */
    @Override
    public void close() {
        // Closes the primary connection only when it is a different object from connection. For
        // the credential factory, connection is null, so a dedicated primary connection gets
        // closed; for the reuse factory both are the caller's connection, which stays open.
        if (primaryConnection != connection) {
            JDBCUtils.close(primaryConnection);
        }
        if (dbUniqueName != null) {
            // The two-argument remove evicts the entry only if it maps to this instance, so
            // closing a config that lost the putIfAbsent race leaves the cached one in place.
            dgConfigMap.remove(dbUniqueName, this);
        }
        // The reference is cleared after closing, so getPrimaryConnection returns null afterward;
        // the connection field is left as it was.
        primaryConnection = null;
    }

    /**
     * One Data Guard member: role, parent, destination and status come from a member-view row,
     * while password file, Oracle home and hostnames come only from the optional JSON file.
     */
    public static class DataGuardMember{
        private String dbUniqueName;
        private DataGuardRole role;
        private String parentDbUniqueName;
        private String destination;
        private DataGuardStatus status;
        private String passwordFile;
        private String oracleHome;
        private List<String> hostnames = new ArrayList<>();

        public DataGuardMember(String dbUniqueName, DataGuardRole role,
                               String parentDbUniqueName, String destination, 
                               DataGuardStatus status) {
            this.dbUniqueName = dbUniqueName;
            if (role != null) {
                this.role = role;
            }
            this.parentDbUniqueName = parentDbUniqueName;
            this.destination = destination;
            if (status != null) {
                this.status = status;
            }
        }
        public String getDbUniqueName() { return dbUniqueName; }
        public DataGuardRole getRole() { return role; }
        public String getParentDbUniqueName() { return parentDbUniqueName; }
        public String getDestination() { return destination; }
        public DataGuardStatus getStatus() { return status; }
        public String getPasswordFile() { return passwordFile; }
        public String getOracleHome() { return oracleHome; }
        /**
         * Read-only view of the current list; setHostnames replaces the list instead of changing
         * it, so an old view does not see later hostnames.
         */
        public List<String> getHostnames() { return Collections.unmodifiableList(hostnames); }

        public void setPasswordFile(String passwordFile) {
            this.passwordFile = passwordFile;
        }

        public void setOracleHome(String oracleHome) {
            this.oracleHome = oracleHome;
        }

        public void setHostnames(List<String> hostnames) {
            // Copies the input, so later changes to the caller's list do not reach this member;
            // null gives an empty list.
            this.hostnames = hostnames == null ? new ArrayList<>() : new ArrayList<>(hostnames);
        }

        /**
         * True only when password file and Oracle home are non-blank and at least one hostname is
         * set, which holds for every member matched by a valid configuration file.
         */
        public boolean hasRemoteConfiguration() {
            return passwordFile != null && !passwordFile.isBlank()
                && oracleHome != null && !oracleHome.isBlank()
                && !hostnames.isEmpty();
        }

        /**
         * Same "+" prefix rule as the config's isAsm flag, applied to this member's configured
         * password file; false when none is set.
         */
        public boolean isAsmPasswordFile() {
            return passwordFile != null && passwordFile.startsWith("+");
        }
    }

    /**
     * Primary database connection selection fields.
     */
    public static class  PrimaryConnectionDataSelection {
        /**
         * Plain holder for how a primary connection is chosen: either a descriptor with SYSDBA
         * user and password, or a wallet with an alias.
         */
        String primaryConnectionDescriptor;
        String primarySYSDBAUser;
        char[] primarySYSDBAPassword;
        String wallet;
        String alias;
        int selection;

        public String getPrimaryConnectionDescriptor() {
            return primaryConnectionDescriptor;
        }

        public void setPrimaryConnectionDescriptor(String primaryConnectionDescriptor) {
            this.primaryConnectionDescriptor = primaryConnectionDescriptor;
        }

        public String getPrimarySYSDBAUser() {
            return primarySYSDBAUser;
        }

        public void setPrimarySYSDBAUser(String primarySYSDBAUser) {
            this.primarySYSDBAUser = primarySYSDBAUser;
        }

        public char[] getPrimarySYSDBAPassword() {
            return primarySYSDBAPassword;
        }

        public void setPrimarySYSDBAPassword(char[] primarySYSDBAPassword) {
            this.primarySYSDBAPassword = primarySYSDBAPassword;
        }

        public String getWallet() {
            return wallet;
        }

        public void setWallet(String wallet) {
            this.wallet = wallet;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public int getSelection() {
            return selection;
        }

        public void setSelection(int selection) {
            this.selection = selection;
        }

        /**
         * Only the descriptor and user are checked; a password alone does not count as manual
         * configuration.
         */
        public boolean manualConfigured() {
            return primaryConnectionDescriptor != null || primarySYSDBAUser != null;
        }

        /**
         * Either a wallet or an alias is enough. This and manualConfigured can both be true at
         * once.
         */
        public boolean walletConfigured() {
            return wallet != null || alias != null;
        }

        /**
         * True when none of descriptor, user, wallet or alias is set; the password and selection
         * are not considered.
         */
        public boolean isEmpty() {
            return primaryConnectionDescriptor == null && primarySYSDBAUser == null &&
                    wallet == null && alias == null;
        }
    }
}
