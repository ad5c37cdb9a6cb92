/*
 * Turns one destination-groups action object into an Action whose payload is an array of
 * LogArchiveDestination. Each destination's service is rewritten for the given database unique
 * name.
 */
package oracle.dbtools.extension.rcv.models.rcvconf;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.Optional;

import oracle.dbtools.extension.rcv.models.LogArchiveDestination;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;

public class LogArchiveDestinationGroupAction extends Action<LogArchiveDestination> {
    /**
     * Private, so instances come only from getAction.
     */
    private LogArchiveDestinationGroupAction(String operationType, LogArchiveDestination[] payload, String dbUniqueName) {
        super(operationType, payload, dbUniqueName);
    }

    public static Optional<LogArchiveDestinationGroupAction> getAction(JsonObject jsonObject, String dbUniqueName) {
        // Both operationType and payload must be present; if either is missing, or the payload is
        // empty, the result is empty.
        if (jsonObject.containsKey(Actions.OPERATION_TYPE) && jsonObject.containsKey(Actions.PAYLOAD)) {
            String opType = jsonObject.getString(Actions.OPERATION_TYPE);
            JsonArray jsonArray = jsonObject.getJsonArray(Actions.PAYLOAD);
            if (!jsonArray.isEmpty()) {
                // The payload is an array of groups, and only the first group is used; for [[a,
                // b], [c]] the action holds a and b.
                JsonArray firstElement = jsonArray.getJsonArray(0);
                LogArchiveDestination[] dests = new LogArchiveDestination[firstElement.size()];
                for (int i = 0; i < firstElement.size(); i++) {
                    JsonObject destinationJsonObject = firstElement.getJsonObject(i);
                    dests[i] = LogArchiveDestination.createInstance(destinationJsonObject);

                    String serviceName = ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, dests[i].getService());
                    dests[i].setService(serviceName);
                    // As in CurrentState, the rewritten service also becomes the destination's
                    // database unique name.
                    dests[i].setDbUniqueName(serviceName);
                }
                LogArchiveDestinationGroupAction action = new LogArchiveDestinationGroupAction(opType, dests, dbUniqueName);
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }
}
