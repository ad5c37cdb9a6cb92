// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.UpdateProtectionPolicyResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** UpdateProtectionPolicyResponse */
public class UpdateProtectionPolicyResponse {
    /**
     * Unlike the SDK's UpdateProtectionPolicyResponse, which extends BmcResponse, this stub keeps
     * no HTTP status code and no response headers, only these two header values.
     */
    private String opcRequestId;
    private String opcWorkRequestId;

    public UpdateProtectionPolicyResponse() {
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

        public Builder copy(UpdateProtectionPolicyResponse o) {
            this.opcRequestId = o.opcRequestId;
            this.opcWorkRequestId = o.opcWorkRequestId;
            return this;
        }

        public UpdateProtectionPolicyResponse build() {
            UpdateProtectionPolicyResponse o = new UpdateProtectionPolicyResponse();
            o.opcRequestId = opcRequestId;
            o.opcWorkRequestId = opcWorkRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateProtectionPolicyResponse(" + "opcRequestId=" + opcRequestId + ", " + "opcWorkRequestId=" + opcWorkRequestId + ")";
    }
}
