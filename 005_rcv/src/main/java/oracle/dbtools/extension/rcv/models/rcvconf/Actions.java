/*
 * Builds up to five typed actions from the actions object of a parsed configuration, one per
 * action type, each taken from the first entry of that type's array. Keys are matched
 * case-insensitively and unknown keys are skipped. Most string payloads have their aliases passed
 * through ConfigurationManager.updateAliasWithDbUniqueName with the database unique name; host
 * file entries are the exception. Destination groups are built by
 * LogArchiveDestinationGroupAction. Callers read each result through an Optional getter, which is
 * empty when its key was absent or its array was empty.
 */
package oracle.dbtools.extension.rcv.models.rcvconf;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.Optional;

import oracle.dbtools.extension.rcv.utils.ConfigurationManager;

public class Actions {
    protected static final String OPERATION_TYPE = "operationType";
    protected static final String PAYLOAD = "payload";
    protected static final String RMAN_CATALOG_CONNECTION = "rmanCatalogConnection";
    protected static final String TNSNAMES_ORA = "tnsNamesOra";
    protected static final String WALLET_ENTRIES = "walletEntries";
    protected static final String LOG_ARCHIVE_CONFIG = "logArchiveConfig";
    protected static final String LOG_ARCHIVE_DESTINATION_GROUPS = "logArchiveDestinationGroups";
    protected static final String HOST_FILE_ENTRIES = "hostFileEntries";
    /**
     * Each field stays null until its key is seen with a non-empty array. If two keys differ only
     * in case, the one iterated later replaces the earlier one.
     */
    private Action<String> rmanCatalogConnectionAction;
    private Action<String> walletEntriesAction;
    private Action<String> logArchiveConfigAction;
    private LogArchiveDestinationGroupAction logArchiveDestinationGroupsAction;
    private Action<String> hostFileEntriesAction;

    /**
     * Walks every top-level key once. Each value is expected to be a JSON array of objects, and
     * each object holds an operationType string and a payload array.
     */
    public static Actions getActions(JsonObject jsonObject, String dbUniqueName) {
        Actions actions = new Actions();
        for (String actionType: jsonObject.keySet()) {
            JsonArray jsonArray = jsonObject.getJsonArray(actionType);
            if (!jsonArray.isEmpty()) {
                // Only the first object of the array is read; any further entries under the same
                // key are ignored.
                JsonObject firstElement = jsonArray.getJsonObject(0);
                JsonArray payloadArray = firstElement.getJsonArray(PAYLOAD);
                // rmanCatalogConnectionAction
                if (actionType.equalsIgnoreCase(RMAN_CATALOG_CONNECTION)) {
                    // Rewrites the copied strings in place, so the Action holds the alias-updated
                    // values rather than the raw JSON ones.
                    String[] payload = getPayloadArray(payloadArray);
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, payload[i]);
                    }
                    actions.rmanCatalogConnectionAction = new Action<>(firstElement.getString(OPERATION_TYPE),
                            payload,
                            dbUniqueName);
                    // walletEntriesAction
                } else if (actionType.equalsIgnoreCase(WALLET_ENTRIES)) {
                    String[] payload = getPayloadArray(payloadArray);
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, payload[i]);
                    }
                    actions.walletEntriesAction = new Action<>(firstElement.getString(OPERATION_TYPE),
                            payload,
                            dbUniqueName);
                    // logArchiveConfigAction
                } else if (actionType.equalsIgnoreCase(LOG_ARCHIVE_CONFIG)) {
                    String[] payload = getPayloadArray(payloadArray);
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, payload[i]);
                    }
                    actions.logArchiveConfigAction = new Action<>(firstElement.getString(OPERATION_TYPE),
                            payload,
                            dbUniqueName);
                    // logArchiveDestinationGroupAction
                } else if (actionType.equalsIgnoreCase(LOG_ARCHIVE_DESTINATION_GROUPS)) {
                    // Destination groups carry structured payloads, so the subclass builds them.
                    // It leaves this field null when operationType or payload is missing or the
                    // payload is empty.
                    Optional<LogArchiveDestinationGroupAction> actionOptional = LogArchiveDestinationGroupAction.getAction(firstElement, dbUniqueName);
                    actionOptional.ifPresent(logArchiveDestinationGroupAction -> actions.logArchiveDestinationGroupsAction = logArchiveDestinationGroupAction);
                    // hostFileEntriesAction
                } else if (actionType.equalsIgnoreCase(HOST_FILE_ENTRIES)) {
                    // Host file entries keep their raw strings; no alias rewrite is applied.
                    String[] payload = getPayloadArray(payloadArray);
                    actions.hostFileEntriesAction = new Action<>(firstElement.getString(OPERATION_TYPE),
                            payload,
                            dbUniqueName);
                }
            }
        }
        return actions;
    }

    /**
     * Copies a JSON array of strings, in order, into a new String array of the same length; an
     * empty array yields a zero-length array.
     */
    protected static String[] getPayloadArray(JsonArray payloadArray) {
        String[] payload = new String[payloadArray.size()];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = payloadArray.getString(i);
        }
        return payload;
    }

    public Optional<Action<String>> getRmanCatalogConnectionAction() {
        return Optional.ofNullable(rmanCatalogConnectionAction);
    }

    public Optional<Action<String>> getWalletEntriesAction() {
        return Optional.ofNullable(walletEntriesAction);
    }

    public Optional<Action<String>> getLogArchiveConfigAction() {
        return Optional.ofNullable(logArchiveConfigAction);
    }

    public Optional<LogArchiveDestinationGroupAction> getLogArchiveDestinationGroupsAction() {
        return Optional.ofNullable(logArchiveDestinationGroupsAction);
    }

    public Optional<Action<String>> getHostEntriesAction() {
        return Optional.ofNullable(hostFileEntriesAction);
    }
}
