// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.UpdateProtectionPolicyRequest.
package com.oracle.bmc.recovery.requests;

/** UpdateProtectionPolicyRequest */
public class UpdateProtectionPolicyRequest {

    public UpdateProtectionPolicyRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(UpdateProtectionPolicyRequest o) {
            return this;
        }

        public UpdateProtectionPolicyRequest build() {
            UpdateProtectionPolicyRequest o = new UpdateProtectionPolicyRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateProtectionPolicyRequest(" + "" + ")";
    }
}
