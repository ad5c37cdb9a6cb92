// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.UpdateProtectionPolicyResponse.
package com.oracle.bmc.recovery.responses;

/** UpdateProtectionPolicyResponse */
public class UpdateProtectionPolicyResponse {

    public UpdateProtectionPolicyResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(UpdateProtectionPolicyResponse o) {
            return this;
        }

        public UpdateProtectionPolicyResponse build() {
            UpdateProtectionPolicyResponse o = new UpdateProtectionPolicyResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateProtectionPolicyResponse(" + "" + ")";
    }
}
