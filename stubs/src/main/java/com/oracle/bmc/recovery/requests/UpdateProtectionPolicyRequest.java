// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.UpdateProtectionPolicyRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** UpdateProtectionPolicyRequest */
public class UpdateProtectionPolicyRequest {
    private String protectionPolicyId;
    private UpdateProtectionPolicyDetails updateProtectionPolicyDetails;
    private String ifMatch;

    public UpdateProtectionPolicyRequest() {
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public UpdateProtectionPolicyDetails getUpdateProtectionPolicyDetails() {
        return updateProtectionPolicyDetails;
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
        private UpdateProtectionPolicyDetails updateProtectionPolicyDetails;
        private String ifMatch;

        public Builder protectionPolicyId(String protectionPolicyId) {
            this.protectionPolicyId = protectionPolicyId;
            return this;
        }

        public Builder updateProtectionPolicyDetails(UpdateProtectionPolicyDetails updateProtectionPolicyDetails) {
            this.updateProtectionPolicyDetails = updateProtectionPolicyDetails;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        public Builder body$(UpdateProtectionPolicyDetails body) {
            this.updateProtectionPolicyDetails = body;
            return this;
        }

        /**
         * Copies only these three fields, while the SDK builder's copy also carries over the
         * invocation callback and retry configuration, which this stub does not have.
         */
        public Builder copy(UpdateProtectionPolicyRequest o) {
            this.protectionPolicyId = o.protectionPolicyId;
            this.updateProtectionPolicyDetails = o.updateProtectionPolicyDetails;
            this.ifMatch = o.ifMatch;
            return this;
        }

        public UpdateProtectionPolicyRequest build() {
            UpdateProtectionPolicyRequest o = new UpdateProtectionPolicyRequest();
            o.protectionPolicyId = protectionPolicyId;
            o.updateProtectionPolicyDetails = updateProtectionPolicyDetails;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateProtectionPolicyRequest(" + "protectionPolicyId=" + protectionPolicyId + ", " + "updateProtectionPolicyDetails=" + updateProtectionPolicyDetails + ", " + "ifMatch=" + ifMatch + ")";
    }
}
