// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.DeleteProtectionPolicyResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** DeleteProtectionPolicyResponse */
public class DeleteProtectionPolicyResponse {
    private String opcRequestId;
    private String opcWorkRequestId;

    public DeleteProtectionPolicyResponse() {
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

        public Builder copy(DeleteProtectionPolicyResponse o) {
            this.opcRequestId = o.opcRequestId;
            this.opcWorkRequestId = o.opcWorkRequestId;
            return this;
        }

        /**
         * Sets only the two request-id fields, while the SDK response also carries the HTTP status
         * code and response headers, which this stub has no way to set.
         */
        public DeleteProtectionPolicyResponse build() {
            DeleteProtectionPolicyResponse o = new DeleteProtectionPolicyResponse();
            o.opcRequestId = opcRequestId;
            o.opcWorkRequestId = opcWorkRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "DeleteProtectionPolicyResponse(" + "opcRequestId=" + opcRequestId + ", " + "opcWorkRequestId=" + opcWorkRequestId + ")";
    }
}
