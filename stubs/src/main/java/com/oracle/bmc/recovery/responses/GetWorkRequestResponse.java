// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.GetWorkRequestResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** GetWorkRequestResponse */
public class GetWorkRequestResponse {
    /**
     * Unlike the SDK's GetWorkRequestResponse, which extends BmcResponse, this stub keeps no HTTP
     * status code and no response headers.
     */
    private WorkRequest workRequest;
    private String opcRequestId;

    public GetWorkRequestResponse() {
    }

    public WorkRequest getWorkRequest() {
        return workRequest;
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private WorkRequest workRequest;
        private String opcRequestId;

        public Builder workRequest(WorkRequest workRequest) {
            this.workRequest = workRequest;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder copy(GetWorkRequestResponse o) {
            this.workRequest = o.workRequest;
            this.opcRequestId = o.opcRequestId;
            return this;
        }

        public GetWorkRequestResponse build() {
            GetWorkRequestResponse o = new GetWorkRequestResponse();
            o.workRequest = workRequest;
            o.opcRequestId = opcRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetWorkRequestResponse(" + "workRequest=" + workRequest + ", " + "opcRequestId=" + opcRequestId + ")";
    }
}
