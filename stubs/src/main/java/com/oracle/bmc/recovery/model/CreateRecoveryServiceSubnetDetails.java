// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.CreateRecoveryServiceSubnetDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** CreateRecoveryServiceSubnetDetails */
public class CreateRecoveryServiceSubnetDetails extends ExplicitlySetBmcModel {

    public CreateRecoveryServiceSubnetDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CreateRecoveryServiceSubnetDetails o) {
            return this;
        }

        public CreateRecoveryServiceSubnetDetails build() {
            CreateRecoveryServiceSubnetDetails o = new CreateRecoveryServiceSubnetDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateRecoveryServiceSubnetDetails(" + "" + ")";
    }
}
