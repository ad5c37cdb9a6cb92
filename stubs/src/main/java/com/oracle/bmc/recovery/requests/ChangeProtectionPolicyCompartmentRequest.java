// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ChangeProtectionPolicyCompartmentRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** ChangeProtectionPolicyCompartmentRequest */
public class ChangeProtectionPolicyCompartmentRequest {
    private String protectionPolicyId;
    private ChangeProtectionPolicyCompartmentDetails changeProtectionPolicyCompartmentDetails;
    private String ifMatch;

    public ChangeProtectionPolicyCompartmentRequest() {
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public ChangeProtectionPolicyCompartmentDetails getChangeProtectionPolicyCompartmentDetails() {
        return changeProtectionPolicyCompartmentDetails;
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
        private ChangeProtectionPolicyCompartmentDetails changeProtectionPolicyCompartmentDetails;
        private String ifMatch;

        public Builder protectionPolicyId(String protectionPolicyId) {
            this.protectionPolicyId = protectionPolicyId;
            return this;
        }

        public Builder changeProtectionPolicyCompartmentDetails(ChangeProtectionPolicyCompartmentDetails changeProtectionPolicyCompartmentDetails) {
            this.changeProtectionPolicyCompartmentDetails = changeProtectionPolicyCompartmentDetails;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        /**
         * Writes the same field as changeProtectionPolicyCompartmentDetails, so the later of the
         * two calls wins; unlike the SDK request, this stub has no getBody$ to read it back.
         */
        public Builder body$(ChangeProtectionPolicyCompartmentDetails body) {
            this.changeProtectionPolicyCompartmentDetails = body;
            return this;
        }

        public Builder copy(ChangeProtectionPolicyCompartmentRequest o) {
            this.protectionPolicyId = o.protectionPolicyId;
            this.changeProtectionPolicyCompartmentDetails = o.changeProtectionPolicyCompartmentDetails;
            this.ifMatch = o.ifMatch;
            return this;
        }

        /**
         * Builds a plain object; the SDK request extends BmcRequest, and its build() also applies
         * the builder's invocation callback and retry configuration.
         */
        public ChangeProtectionPolicyCompartmentRequest build() {
            ChangeProtectionPolicyCompartmentRequest o = new ChangeProtectionPolicyCompartmentRequest();
            o.protectionPolicyId = protectionPolicyId;
            o.changeProtectionPolicyCompartmentDetails = changeProtectionPolicyCompartmentDetails;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectionPolicyCompartmentRequest(" + "protectionPolicyId=" + protectionPolicyId + ", " + "changeProtectionPolicyCompartmentDetails=" + changeProtectionPolicyCompartmentDetails + ", " + "ifMatch=" + ifMatch + ")";
    }
}
