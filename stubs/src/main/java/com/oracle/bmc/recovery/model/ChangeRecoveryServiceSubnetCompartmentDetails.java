// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ChangeRecoveryServiceSubnetCompartmentDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ChangeRecoveryServiceSubnetCompartmentDetails */
public class ChangeRecoveryServiceSubnetCompartmentDetails extends ExplicitlySetBmcModel {

    public ChangeRecoveryServiceSubnetCompartmentDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ChangeRecoveryServiceSubnetCompartmentDetails o) {
            return this;
        }

        public ChangeRecoveryServiceSubnetCompartmentDetails build() {
            ChangeRecoveryServiceSubnetCompartmentDetails o = new ChangeRecoveryServiceSubnetCompartmentDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeRecoveryServiceSubnetCompartmentDetails(" + "" + ")";
    }
}
