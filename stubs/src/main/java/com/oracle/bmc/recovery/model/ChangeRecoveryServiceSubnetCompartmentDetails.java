// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ChangeRecoveryServiceSubnetCompartmentDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ChangeRecoveryServiceSubnetCompartmentDetails */
public class ChangeRecoveryServiceSubnetCompartmentDetails extends ExplicitlySetBmcModel {
    private String compartmentId;

    public ChangeRecoveryServiceSubnetCompartmentDetails() {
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

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        /**
         * copy always takes the field, even when it is null, while the real SDK copies it only
         * when the source model marked it explicitly set.
         */
        public Builder copy(ChangeRecoveryServiceSubnetCompartmentDetails o) {
            this.compartmentId = o.compartmentId;
            return this;
        }

        public ChangeRecoveryServiceSubnetCompartmentDetails build() {
            ChangeRecoveryServiceSubnetCompartmentDetails o = new ChangeRecoveryServiceSubnetCompartmentDetails();
            o.compartmentId = compartmentId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeRecoveryServiceSubnetCompartmentDetails(" + "compartmentId=" + compartmentId + ")";
    }
}
