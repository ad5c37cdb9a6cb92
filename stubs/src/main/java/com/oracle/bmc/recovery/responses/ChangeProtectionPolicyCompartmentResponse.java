// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.ChangeProtectionPolicyCompartmentResponse.
package com.oracle.bmc.recovery.responses;

/** ChangeProtectionPolicyCompartmentResponse */
public class ChangeProtectionPolicyCompartmentResponse {

    public ChangeProtectionPolicyCompartmentResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ChangeProtectionPolicyCompartmentResponse o) {
            return this;
        }

        public ChangeProtectionPolicyCompartmentResponse build() {
            ChangeProtectionPolicyCompartmentResponse o = new ChangeProtectionPolicyCompartmentResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectionPolicyCompartmentResponse(" + "" + ")";
    }
}
