package oracle.dbtools.extension.rcv.models.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;

/**
 * Interface for configuration information about a database that doesn't require access to the
 * database directly.
 */
public interface DatabaseConfig {
    /**
     * This is a process-wide cache keyed by the exact dbUniqueName string. Interface fields are
     * implicitly public static final, so every caller shares it.
     */
    ConcurrentHashMap<String, DatabaseConfig> dbConfigs = new ConcurrentHashMap<>();

    /**
     * Get the oracle home for the database.
     *
     * @return the oracle home for the database.
     */
    String getOracleHome();

    /**
     * Get the oracle instance name for the database config. For RAC databases, this is the
     * local instance name.
     *
     * @return the oracle instance name for the database.
     */
    String getOracleSid();

    /**
     * Get the database unique name for the database.
     *
     * @return the database unique name for the database.
     */
    String getDbUniqueName();

    /**
     * Get a list of all configured databases.
     *
     * @return a list of database configs for all configured databases.
     */
    static List<DatabaseConfig> getAll() {
        return getAll(RCVCommandBase.getOracleHome());
    }

    /**
     * Get a list of all configured databases.
     *
     * @return a list of database configs for all configured databases.
     */
    static List<DatabaseConfig> getAll(String oracleHome) {
        List<DatabaseConfig> configs = new ArrayList<>();

        List<SrvctlConfigDatabaseEntry> srvctlConfigDatabaseEntries = SrvctlConfigDatabaseEntry.getSrvctlConfigDatabaseEntries(oracleHome);

        // srvctl registration wins: when any srvctl entry exists, oratab is not consulted at all.
        // Entries without a full config are silently dropped.
        if (!srvctlConfigDatabaseEntries.isEmpty()) {
            for (SrvctlConfigDatabaseEntry entry : srvctlConfigDatabaseEntries) {
                Optional<FullDatabaseConfig> dbConfigHolder = FullDatabaseConfig.getDatabaseConfig(
                        entry.getDbHome(),
                        entry.getDbUniqueName()
                );

                dbConfigHolder.ifPresent(configs::add);
            }

            return configs;
        }

        // No srvctl entries; fall back to the oratab entries, skipping ASM.
        List<Oratab.OratabEntry> entries = Oratab.get();
        for (Oratab.OratabEntry entry : entries) {
            String oracleSid = entry.getOracleSid();

            // ASM instances are listed in oratab but are not databases, so they are skipped.
            if (oracleSid.equalsIgnoreCase("+ASM")) {
                continue;
            }

            String home = entry.getOracleHome();
            String dbUniqueName = DatabaseUtils.getDbUniqueName(oracleSid, home);

            // SIDs whose unique name cannot be resolved are left out instead of failing the
            // listing.
            if (dbUniqueName != null) {
                configs.add(new SimpleDatabaseConfig(dbUniqueName, oracleSid, home));
            }
        }

        return configs;
    }

    /**
     * The lookup is case-insensitive, but the cache key is case-sensitive, so different spellings
     * cache separately. A miss returns null, which computeIfAbsent does not store, so misses
     * repeat the full scan. oracleHome only affects the first lookup for a name.
     */
    static Optional<DatabaseConfig> get(String dbUniqueName, String oracleHome) {

        return Optional.ofNullable(
                dbConfigs.computeIfAbsent(
                        dbUniqueName,
                        name -> {
                            List<DatabaseConfig> allConfigs = getAll(oracleHome);
                            for (DatabaseConfig config : allConfigs) {
                                if (config.getDbUniqueName().equalsIgnoreCase(dbUniqueName)) {
                                    return config;
                                }
                            }

                            return null;
                        }
                )
        );
    }

    static Optional<DatabaseConfig> get(String dbUniqueName) {
        return get(dbUniqueName, RCVCommandBase.getOracleHome());
    }

    /**
     * Falls back to the agent's own Oracle home when the database is not configured.
     */
    static String getOracleHome(String dbUniqueName) {
        Optional<DatabaseConfig> dbConfig = DatabaseConfig.get(dbUniqueName);
        if (dbConfig.isPresent()) {
            return dbConfig.get().getOracleHome();
        }

        return RCVCommandBase.getOracleHome();
    }
}
