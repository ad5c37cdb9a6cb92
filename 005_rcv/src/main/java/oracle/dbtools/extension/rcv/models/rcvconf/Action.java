/*
 * Carries one configuration action as an operation type string, a payload array of any element
 * type and the database unique name it applies to, all fixed at construction.
 */
package oracle.dbtools.extension.rcv.models.rcvconf;

public class Action<T> {
    private final String operationType;
    private final T[] payload;
    private final String dbUniqueName;

    protected Action(String operationType, T[] payload, String dbUniqueName) {
        this.operationType = operationType;
        this.payload = payload;
        this.dbUniqueName = dbUniqueName;
    }

    public String getOperationType() {
        return operationType;
    }

    public T[] getPayload() {
        return payload;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }
}
