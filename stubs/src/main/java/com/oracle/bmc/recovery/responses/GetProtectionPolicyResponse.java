// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.GetProtectionPolicyResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** GetProtectionPolicyResponse */
public class GetProtectionPolicyResponse {
    /**
     * Unlike the SDK's GetProtectionPolicyResponse, which extends BmcResponse, this stub keeps no
     * HTTP status code and no response headers, only the body and two header values.
     */
    private ProtectionPolicy protectionPolicy;
    private String etag;
    private String opcRequestId;

    public GetProtectionPolicyResponse() {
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

        public Builder copy(GetProtectionPolicyResponse o) {
            this.protectionPolicy = o.protectionPolicy;
            this.etag = o.etag;
            this.opcRequestId = o.opcRequestId;
            return this;
        }

        public GetProtectionPolicyResponse build() {
            GetProtectionPolicyResponse o = new GetProtectionPolicyResponse();
            o.protectionPolicy = protectionPolicy;
            o.etag = etag;
            o.opcRequestId = opcRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetProtectionPolicyResponse(" + "protectionPolicy=" + protectionPolicy + ", " + "etag=" + etag + ", " + "opcRequestId=" + opcRequestId + ")";
    }
}
