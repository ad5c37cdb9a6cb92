// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.UpdateRecoveryServiceSubnetDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** UpdateRecoveryServiceSubnetDetails */
public class UpdateRecoveryServiceSubnetDetails extends ExplicitlySetBmcModel {

    public UpdateRecoveryServiceSubnetDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(UpdateRecoveryServiceSubnetDetails o) {
            return this;
        }

        public UpdateRecoveryServiceSubnetDetails build() {
            UpdateRecoveryServiceSubnetDetails o = new UpdateRecoveryServiceSubnetDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateRecoveryServiceSubnetDetails(" + "" + ")";
    }
}
