// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.DeleteProtectionPolicyRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** DeleteProtectionPolicyRequest */
public class DeleteProtectionPolicyRequest {
    private String protectionPolicyId;
    private String ifMatch;

    public DeleteProtectionPolicyRequest() {
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public String getIfMatch() {
        return ifMatch;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String protectionPolicyId;
        private String ifMatch;

        public Builder protectionPolicyId(String protectionPolicyId) {
            this.protectionPolicyId = protectionPolicyId;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        public Builder copy(DeleteProtectionPolicyRequest o) {
            this.protectionPolicyId = o.protectionPolicyId;
            this.ifMatch = o.ifMatch;
            return this;
        }

        /**
         * Unlike the SDK builder, this build sets no invocation callback or retry configuration on
         * the new request.
         */
        public DeleteProtectionPolicyRequest build() {
            DeleteProtectionPolicyRequest o = new DeleteProtectionPolicyRequest();
            o.protectionPolicyId = protectionPolicyId;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    @Override
    public String toString() {
        return "DeleteProtectionPolicyRequest(" + "protectionPolicyId=" + protectionPolicyId + ", " + "ifMatch=" + ifMatch + ")";
    }
}
