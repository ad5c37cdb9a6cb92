// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.UpdateRecoveryServiceSubnetResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** UpdateRecoveryServiceSubnetResponse */
public class UpdateRecoveryServiceSubnetResponse {
    /**
     * Unlike the SDK's UpdateRecoveryServiceSubnetResponse, which extends BmcResponse, this stub
     * keeps no HTTP status code and no response headers, only these two header values.
     */
    private String opcRequestId;
    private String opcWorkRequestId;

    public UpdateRecoveryServiceSubnetResponse() {
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public String getOpcWorkRequestId() {
        return opcWorkRequestId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String opcRequestId;
        private String opcWorkRequestId;

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder opcWorkRequestId(String opcWorkRequestId) {
            this.opcWorkRequestId = opcWorkRequestId;
            return this;
        }

        public Builder copy(UpdateRecoveryServiceSubnetResponse o) {
            this.opcRequestId = o.opcRequestId;
            this.opcWorkRequestId = o.opcWorkRequestId;
            return this;
        }

        public UpdateRecoveryServiceSubnetResponse build() {
            UpdateRecoveryServiceSubnetResponse o = new UpdateRecoveryServiceSubnetResponse();
            o.opcRequestId = opcRequestId;
            o.opcWorkRequestId = opcWorkRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateRecoveryServiceSubnetResponse(" + "opcRequestId=" + opcRequestId + ", " + "opcWorkRequestId=" + opcWorkRequestId + ")";
    }
}
