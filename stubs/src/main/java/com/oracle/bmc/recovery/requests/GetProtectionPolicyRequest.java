// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.GetProtectionPolicyRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** GetProtectionPolicyRequest */
public class GetProtectionPolicyRequest {
    private String protectionPolicyId;

    public GetProtectionPolicyRequest() {
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String protectionPolicyId;

        public Builder protectionPolicyId(String protectionPolicyId) {
            this.protectionPolicyId = protectionPolicyId;
            return this;
        }

        /**
         * Unlike the SDK builder's copy, this carries over no invocation callback or retry
         * configuration.
         */
        public Builder copy(GetProtectionPolicyRequest o) {
            this.protectionPolicyId = o.protectionPolicyId;
            return this;
        }

        public GetProtectionPolicyRequest build() {
            GetProtectionPolicyRequest o = new GetProtectionPolicyRequest();
            o.protectionPolicyId = protectionPolicyId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetProtectionPolicyRequest(" + "protectionPolicyId=" + protectionPolicyId + ")";
    }
}
