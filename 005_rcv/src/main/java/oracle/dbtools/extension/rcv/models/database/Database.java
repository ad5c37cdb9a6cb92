package oracle.dbtools.extension.rcv.models.database;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.models.ConnectString;
import oracle.dbtools.extension.rcv.models.LogArchiveConfig;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.dbtools.extension.rcv.models.ora.OraConfig;
import oracle.dbtools.extension.rcv.utils.ConnectStringUtils;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.TimedCache;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.security.pki.OracleWallet;

/**
 * Represents an Oracle database and provides access to information about the database,
 * including its fleet agent context.
 */
public class Database {

    /**
     * This is one hour in milliseconds (60 * 60 * 1000).
     */
    private static final long CONNECT_STRING_CACHE_TTL_MILLIS = 3600000;

    private Connection conn;
    private String dbUniqueName;
    private DatabaseMetadataCache databaseMetadataCache;
    /**
     * A null reference means the config has not been loaded yet, while an empty Optional means it
     * was looked up and not found. That way a missing config is looked up only once.
     */
    private Optional<FullDatabaseConfig> databaseConfig;
    private FleetAgentContext fleetAgentContext;
    private LogArchiveConfig logArchiveConfig;

    private final TimedCache<ConnectString> connectStringCache;

    /**
     * Creates the local database object.
     *
     * @param conn database connection for the database
     */
    public Database(Connection conn) {
        this.conn = conn;
        // The unique name is fetched once here and is also used as the key for the shared fleet
        // agent context.
        this.dbUniqueName = DatabaseUtils.getDbUniqueName(conn);
        this.databaseMetadataCache = new DatabaseMetadataCache(conn);
        this.connectStringCache = new TimedCache<>(CONNECT_STRING_CACHE_TTL_MILLIS);
        this.fleetAgentContext = FleetAgentContext.get(dbUniqueName);
    }

    /**
     * get the database unique name
     *
     * @return The db_unique_name for this database.
     */
    public String getDbUniqueName() {
        return dbUniqueName;
    }

    /**
     * Get a connection to the database.
     *
     * @return a connection to the database
     */
    public Connection getConnection() {
        return conn;
    }

    /**
     * Gets data from the database config.
     *
     * @return the full database config
     */
    public Optional<FullDatabaseConfig> getDatabaseConfig() {
        // This is lazy loading with no locking, so concurrent first calls may each do the lookup.
        if (databaseConfig == null) {
            databaseConfig = FullDatabaseConfig.getDatabaseConfig(dbUniqueName);
        }
        return databaseConfig;
    }

    /**
     * Gets utility class for getting different metadata associated with the database.
     *
     * @return the database metadata cache.
     */
    public DatabaseMetadataCache getDatabaseMetadataCache() {
        return databaseMetadataCache;
    }

    /**
     * get local fleet agent context
     *
     * @return Local fleet agent context for the database.
     */
    public FleetAgentContext getFleetAgentContext() {
        return fleetAgentContext;
    }

    /**
     * Gets the ocid of the database.
     *
     * @return ocid of the database.
     */
    public String getOcid() {
        // This throws if the protected database cache has no entry, because nothing here guards
        // against it.
        return fleetAgentContext.getProtectedDatabaseCache().getOcid();
    }

    /**
     * Gets the log archive configuration for the database.
     *
     * @return the log archive configuration for the database if log archive is configured.
     */
    public LogArchiveConfig getLogArchiveConfig() {
        // A null result is not cached, so the config is fetched again on every call while log
        // archive is not configured.
        if (logArchiveConfig == null) {
            logArchiveConfig = LogArchiveConfig.getCurrentLogArchiveConfig(conn);
        }
        return logArchiveConfig;
    }

    /**
     * Gets the connect string for the database, preferring its first service name. The result is cached.
     *
     * @return the connect string for the database.
     */
    public ConnectString getConnectString() {
        return connectStringCache.get(
                () -> {
                    // Blank service names are treated as absent, and only the first of a list of
                    // names is used.
                    final Optional<String> preferredServiceName = DatabaseUtils
                            .getServiceName(conn)
                            .map(String::trim)
                            .filter(serviceNames -> !serviceNames.isEmpty())
                            .map(ConnectStringUtils::extractFirstServiceName);

                    // The result is rebuilt at most once per hour per Database instance. The first
                    // service name is preferred, with the Oracle home and SID as other inputs.
                    return ConnectStringUtils.buildConnectString(
                            dbUniqueName,
                            TNSHelper.getOracleHome(),
                            databaseMetadataCache.getOracleSid(),
                            preferredServiceName
                    );
                }
        );
    }

    /**
     * Making sure all tnsname entries from log_archive_config setting in the database exists in
     * tnsnames.ora file.
     *
     * @return true if all exist false otherwise.
     */
    public boolean tnsnamesHasLogArchiveConfigEntries() {
        LogArchiveConfig logArchiveConfig = getLogArchiveConfig();
        // With no log archive config there is nothing that needs an entry, so the check passes.
        if (logArchiveConfig == null) {
            return true;
        }

        List<String> dgConfigs = logArchiveConfig.getDgConfig();

        String tnsnamesPath = fleetAgentContext.getTnsnamesPath();

        OraConfig tnsnames = OraConfig.load(tnsnamesPath);

        for (String dgConfig : dgConfigs) {
            // Aliases are matched exactly as returned by getNode; the first missing one ends the
            // check.
            if (tnsnames.getNode(dgConfig).isEmpty()) {
                // Could not find the tnsnames entry for the log archive config.
                return false;
            }
        }
        return true;
    }

    /**
     * Making sure all entries from log_archive_config setting in the database have a matching
     * credential alias in the wallet.
     *
     * @return true if all entries have a wallet entry false otherwise.
     */
    public boolean walletHasLogArchiveConfigEntries() {
        LogArchiveConfig logArchiveConfig = getLogArchiveConfig();
        if (logArchiveConfig == null) {
            return true;
        }

        List<String> dgConfigs = logArchiveConfig.getDgConfig();

        String walletLocation = fleetAgentContext.getWalletLocation();
        OracleWallet wallet = WalletManager.createWallet(walletLocation);
        HashMap<String, WalletEntry> walletEntries = WalletManager.getWalletEntries(wallet);
        // Only credential aliases are compared; the connect strings stored with them are ignored.
        List<String> walletAliases = walletEntries.values().stream().map(WalletEntry::getCredentialAlias).collect(Collectors.toList());

        // Matching is case-sensitive through List.contains, so an alias that differs only by case
        // counts as missing.
        List<String> missingAliases = dgConfigs.stream().filter(dgConfig -> !walletAliases.contains(dgConfig)).collect(Collectors.toList());
        return missingAliases.isEmpty();
    }
}
