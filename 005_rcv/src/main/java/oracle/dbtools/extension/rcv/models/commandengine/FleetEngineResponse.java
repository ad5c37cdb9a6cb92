/*
 * Carries the outcome of a fleet engine call: a Status decoded from the numeric code, the status
 * message, and optional typed data.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

public class FleetEngineResponse<T> {

    /**
     * Codes reported by the engine: 300 means success and each 4xx value names a specific failure.
     */
    public enum Status {
        SUCCESS(300),
        FAIL_DATABASE_NOT_CONFIGURED(401),
        FAIL_DATABASE_NOT_REGISTERED(402),
        FAIL_INCORRECT_ACTION_ID(403),
        FAIL_SCRIPT_EXPIRED(404),
        FAIL_INCORRECT_CONFIG_NAME(405),
        FAIL_INCORRECT_CONFIG_VALUE(406),
        FAIL_INCORRECT_AGENT_ID(407),
        CE_FAIL_RETRY_NEXT_ACTION(408),
        CE_FAIL_RETRY_GET_ACTION(409),
        CE_FAIL_RETRY_ACTION_STATUS(410),
        CE_FAIL_DATABASE_SUSPENDED(411),
        CE_FAIL_DATABASE_DELETED(412),
        CE_FAIL_NULL_INPUT(413),
        UNKNOWN_VALUE(-1);

        private final int value;

        Status(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Searches the constants one by one. Any code not listed, such as 999, yields
         * UNKNOWN_VALUE, and so does -1 itself.
         */
        public static Status fromInt(int i) {
            for (Status status : values()) {
                if (status.getValue() == i) {
                    return status;
                }
            }
            return UNKNOWN_VALUE;
        }
    }

    private T data;
    private Status status;
    private String statusMessage;

    /**
     * Takes an already decoded Status, so no mapping is done.
     */
    public FleetEngineResponse(Status status, String statusMessage, T data) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.data = data;
    }

    /**
     * Used by the request classes, which pass the raw STATUS_CODE_OUT value.
     */
    public FleetEngineResponse(int statusCode, String statusMessage, T data) {
        this.status = Status.fromInt(statusCode);
        this.statusMessage = statusMessage;
        this.data = data;
    }

    public Status getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.statusMessage;
    }

    public T getData() {
        return this.data;
    }

}
