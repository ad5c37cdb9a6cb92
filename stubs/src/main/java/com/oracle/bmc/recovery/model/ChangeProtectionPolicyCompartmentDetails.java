// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ChangeProtectionPolicyCompartmentDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ChangeProtectionPolicyCompartmentDetails */
public class ChangeProtectionPolicyCompartmentDetails extends ExplicitlySetBmcModel {
    private String compartmentId;

    public ChangeProtectionPolicyCompartmentDetails() {
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String compartmentId;

        /**
         * Unlike the real SDK builder, this setter only stores the value and does not record
         * compartmentId as explicitly set.
         */
        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder copy(ChangeProtectionPolicyCompartmentDetails o) {
            this.compartmentId = o.compartmentId;
            return this;
        }

        public ChangeProtectionPolicyCompartmentDetails build() {
            ChangeProtectionPolicyCompartmentDetails o = new ChangeProtectionPolicyCompartmentDetails();
            o.compartmentId = compartmentId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectionPolicyCompartmentDetails(" + "compartmentId=" + compartmentId + ")";
    }
}
