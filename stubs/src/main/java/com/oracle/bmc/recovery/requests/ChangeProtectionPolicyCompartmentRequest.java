// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ChangeProtectionPolicyCompartmentRequest.
package com.oracle.bmc.recovery.requests;

/** ChangeProtectionPolicyCompartmentRequest */
public class ChangeProtectionPolicyCompartmentRequest {

    public ChangeProtectionPolicyCompartmentRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ChangeProtectionPolicyCompartmentRequest o) {
            return this;
        }

        public ChangeProtectionPolicyCompartmentRequest build() {
            ChangeProtectionPolicyCompartmentRequest o = new ChangeProtectionPolicyCompartmentRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectionPolicyCompartmentRequest(" + "" + ")";
    }
}
