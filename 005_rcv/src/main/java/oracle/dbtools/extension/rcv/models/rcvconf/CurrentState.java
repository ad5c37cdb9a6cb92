/*
 * Captures the current-state section of a configuration as plain fields: the RMAN catalog
 * connection, tnsnames text, wallet entries, archive config, destination groups and host file
 * entries. getCurrentState reads each recognised key, matched case-insensitively. It passes the
 * catalog connection, wallet TNS aliases, archive config entries and destination services through
 * ConfigurationManager.updateAliasWithDbUniqueName with the given database unique name. Fields
 * whose key is absent stay null, and the getters report that as an empty Optional.
 */
package oracle.dbtools.extension.rcv.models.rcvconf;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.Optional;

import oracle.dbtools.extension.rcv.models.LogArchiveDestination;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;

public class CurrentState {
    private static final String RMAN_CATALOG_CONNECTION = "rmanCatalogConnection";
    private static final String TNSNAMES_ORA = "tnsNamesOra";
    private static final String WALLET_ENTRIES = "walletEntries";
    private static final String VPC_USER = "vpcUser";
    private static final String TNS_ALIASES = "tnsAliases";
    private static final String LOG_ARCHIVE_CONFIG = "logArchiveConfig";
    private static final String LOG_ARCHIVE_DESTINATION_GROUPS = "logArchiveDestinationGroups";
    private static final String HOST_FILE_ENTRIES = "hostFileEntries";
    /**
     * Every field except dbUniqueName stays null unless its key appears in the source object;
     * destination groups also stay null when their array is empty.
     */
    private String dbUniqueName;
    private String rmanCatalogConnection;
    private String tnsnamesOra;
    private String vpcUser;
    private String[] tnsAliases;
    private String[] logArchiveConfig;
    private LogArchiveDestination[][] logArchiveDestinationGroups;
    private String[] hostFileEntries;

    public static CurrentState getCurrentState(JsonObject jsonObject, String dbUniqueName) {
        CurrentState currentState = new CurrentState();
        currentState.dbUniqueName = dbUniqueName;
        for (String key : jsonObject.keySet()) {
            if (key.equalsIgnoreCase(RMAN_CATALOG_CONNECTION)) {
                // getString throws ClassCastException when the value is not a JSON string, so a
                // malformed entry aborts the whole parse.
                currentState.rmanCatalogConnection = ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, jsonObject.getString(RMAN_CATALOG_CONNECTION));
            } else if (key.equalsIgnoreCase(TNSNAMES_ORA)) {
                currentState.tnsnamesOra = jsonObject.getString(TNSNAMES_ORA);
            } else if (key.equalsIgnoreCase(WALLET_ENTRIES)) {
                // Wallet entries are a nested object. Only its vpcUser and tnsAliases keys are
                // read, and only the aliases are rewritten.
                JsonObject walletEntries = jsonObject.getJsonObject(WALLET_ENTRIES);
                for (String walletEntriesKey : walletEntries.keySet()) {
                    if (walletEntriesKey.equalsIgnoreCase(VPC_USER)) {
                        currentState.vpcUser = walletEntries.getString(walletEntriesKey);
                    } else if (walletEntriesKey.equalsIgnoreCase(TNS_ALIASES)) {
                        currentState.tnsAliases = toArray(walletEntries.getJsonArray(TNS_ALIASES));
                        for (int i = 0; i < currentState.tnsAliases.length; i++) {
                            currentState.tnsAliases[i] = ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, currentState.tnsAliases[i]);
                        }
                    }
                }
            } else if (key.equalsIgnoreCase(LOG_ARCHIVE_CONFIG)) {
                currentState.logArchiveConfig = toArray(jsonObject.getJsonArray(LOG_ARCHIVE_CONFIG));
                for (int i = 0; i < currentState.logArchiveConfig.length; i++) {
                    currentState.logArchiveConfig[i] = ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, currentState.logArchiveConfig[i]);
                }
            } else if (key.equalsIgnoreCase(LOG_ARCHIVE_DESTINATION_GROUPS)) {
                JsonArray jsonArray = jsonObject.getJsonArray(LOG_ARCHIVE_DESTINATION_GROUPS);
                // An empty group list leaves the field null, so getLogArchiveDestinationGroups
                // reports empty rather than a zero-length array.
                if (!jsonArray.isEmpty()) {
                    // Every row is sized by its own group.
                    LogArchiveDestination[][] destinations = new LogArchiveDestination[jsonArray.size()][];
                    for (int i = 0; i < destinations.length; i++) {
                        JsonArray logArchiveDestGroup = jsonArray.getJsonArray(i);
                        // For example, groups [[a, b], [c]] give rows of length 2 and 1.
                        destinations[i] = new LogArchiveDestination[logArchiveDestGroup.size()];
                        for (int j = 0; j < logArchiveDestGroup.size(); j++) {
                            destinations[i][j] = LogArchiveDestination.createInstance(logArchiveDestGroup.getJsonObject(j));
                            // The rewritten service name is stored both as the service and as the
                            // destination's database unique name, so the two are equal after
                            // parsing.
                            String serviceName = ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, destinations[i][j].getService());
                            destinations[i][j].setService(serviceName);
                            destinations[i][j].setDbUniqueName(serviceName);
                        }
                    }
                    currentState.logArchiveDestinationGroups = destinations;
                }
            } else if (key.equalsIgnoreCase(HOST_FILE_ENTRIES)) {
                // Host file entries are kept exactly as given.
                currentState.hostFileEntries = toArray(jsonObject.getJsonArray(HOST_FILE_ENTRIES));
            }
        }
        return currentState;
    }

    /**
     * Makes the same copy as Actions.getPayloadArray: each element must be a JSON string, and the
     * result has the input's length.
     */
    private static String[] toArray(JsonArray jsonArray) {
        String[] arr = new String[jsonArray.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = jsonArray.getString(i);
        }
        return arr;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    /**
     * Equivalent to Optional.ofNullable on the stored connection.
     */
    public Optional<String> getRmanCatalogConnection() {
        if (rmanCatalogConnection == null) {
            return Optional.empty();
        }
        return Optional.of(rmanCatalogConnection);
    }

    public Optional<String> getTnsnamesOra() {
        return Optional.ofNullable(tnsnamesOra);
    }

    public Optional<String> getVpcUser() {
        return Optional.ofNullable(vpcUser);
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it are seen by later calls.
     */
    public Optional<String[]> getTnsAliases() {
        return Optional.ofNullable(tnsAliases);
    }

    public Optional<String[]> getLogArchiveConfig() {
        return Optional.ofNullable(logArchiveConfig);
    }


    public Optional<LogArchiveDestination[][]> getLogArchiveDestinationGroups() {
        return Optional.ofNullable(logArchiveDestinationGroups);
    }

    public Optional<String[]> getHostFileEntries() {
        return Optional.ofNullable(hostFileEntries);
    }
}
