// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ChangeProtectionPolicyCompartmentDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ChangeProtectionPolicyCompartmentDetails */
public class ChangeProtectionPolicyCompartmentDetails extends ExplicitlySetBmcModel {

    public ChangeProtectionPolicyCompartmentDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ChangeProtectionPolicyCompartmentDetails o) {
            return this;
        }

        public ChangeProtectionPolicyCompartmentDetails build() {
            ChangeProtectionPolicyCompartmentDetails o = new ChangeProtectionPolicyCompartmentDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectionPolicyCompartmentDetails(" + "" + ")";
    }
}
