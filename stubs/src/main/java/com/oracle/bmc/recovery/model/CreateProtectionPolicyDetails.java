// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.CreateProtectionPolicyDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** CreateProtectionPolicyDetails */
public class CreateProtectionPolicyDetails extends ExplicitlySetBmcModel {

    public CreateProtectionPolicyDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CreateProtectionPolicyDetails o) {
            return this;
        }

        public CreateProtectionPolicyDetails build() {
            CreateProtectionPolicyDetails o = new CreateProtectionPolicyDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateProtectionPolicyDetails(" + "" + ")";
    }
}
