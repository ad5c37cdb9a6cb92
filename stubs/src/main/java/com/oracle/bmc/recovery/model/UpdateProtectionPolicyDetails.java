// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.UpdateProtectionPolicyDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** UpdateProtectionPolicyDetails */
public class UpdateProtectionPolicyDetails extends ExplicitlySetBmcModel {

    public UpdateProtectionPolicyDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(UpdateProtectionPolicyDetails o) {
            return this;
        }

        public UpdateProtectionPolicyDetails build() {
            UpdateProtectionPolicyDetails o = new UpdateProtectionPolicyDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateProtectionPolicyDetails(" + "" + ")";
    }
}
