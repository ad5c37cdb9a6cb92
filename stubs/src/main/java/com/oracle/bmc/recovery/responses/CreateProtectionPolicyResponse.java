// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.CreateProtectionPolicyResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** CreateProtectionPolicyResponse */
public class CreateProtectionPolicyResponse {
    private ProtectionPolicy protectionPolicy;
    private String etag;
    private String opcRequestId;
    private String opcWorkRequestId;

    public CreateProtectionPolicyResponse() {
    }

    public ProtectionPolicy getProtectionPolicy() {
        return protectionPolicy;
    }

    public String getEtag() {
        return etag;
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
        private ProtectionPolicy protectionPolicy;
        private String etag;
        private String opcRequestId;
        private String opcWorkRequestId;

        public Builder protectionPolicy(ProtectionPolicy protectionPolicy) {
            this.protectionPolicy = protectionPolicy;
            return this;
        }

        public Builder etag(String etag) {
            this.etag = etag;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder opcWorkRequestId(String opcWorkRequestId) {
            this.opcWorkRequestId = opcWorkRequestId;
            return this;
        }

        public Builder copy(CreateProtectionPolicyResponse o) {
            this.protectionPolicy = o.protectionPolicy;
            this.etag = o.etag;
            this.opcRequestId = o.opcRequestId;
            this.opcWorkRequestId = o.opcWorkRequestId;
            return this;
        }

        /**
         * Sets only these four fields, while the SDK response also carries the HTTP status code
         * and response headers, which this stub has no way to set.
         */
        public CreateProtectionPolicyResponse build() {
            CreateProtectionPolicyResponse o = new CreateProtectionPolicyResponse();
            o.protectionPolicy = protectionPolicy;
            o.etag = etag;
            o.opcRequestId = opcRequestId;
            o.opcWorkRequestId = opcWorkRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateProtectionPolicyResponse(" + "protectionPolicy=" + protectionPolicy + ", " + "etag=" + etag + ", " + "opcRequestId=" + opcRequestId + ", " + "opcWorkRequestId=" + opcWorkRequestId + ")";
    }
}
