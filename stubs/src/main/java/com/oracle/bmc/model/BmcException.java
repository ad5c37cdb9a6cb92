// Stand-in for the maker's cloud SDK type com.oracle.bmc.model.BmcException.
package com.oracle.bmc.model;

/** An error answered by a cloud service (or met before the request reached it). */
public class BmcException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String serviceCode;
    private final String opcRequestId;
    private final boolean timeout;

    public BmcException(int statusCode, String serviceCode, String message, String opcRequestId) {
        this(statusCode, serviceCode, message, opcRequestId, null);
    }

    public BmcException(int statusCode, String serviceCode, String message, String opcRequestId, Throwable cause) {
        // A shorter message than the SDK's, which also names the operation, the service, the
        // request endpoint and troubleshooting tips.
        super("Error returned by service. Http Status Code: " + statusCode + ". Error Code: " + serviceCode
                + ". Opc request id: " + opcRequestId + ". Message: " + message, cause);
        this.statusCode = statusCode;
        this.serviceCode = serviceCode;
        this.opcRequestId = opcRequestId;
        this.timeout = false;
    }

    public BmcException(boolean timeout, String message, Throwable cause, String opcRequestId) {
        super(message, cause);
        this.statusCode = -1;
        this.serviceCode = null;
        this.opcRequestId = opcRequestId;
        this.timeout = timeout;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public boolean isClientSide() {
        return statusCode == -1;
    }
}
