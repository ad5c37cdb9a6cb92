// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ChangeProtectedDatabaseCompartmentDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ChangeProtectedDatabaseCompartmentDetails */
public class ChangeProtectedDatabaseCompartmentDetails extends ExplicitlySetBmcModel {

    public ChangeProtectedDatabaseCompartmentDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ChangeProtectedDatabaseCompartmentDetails o) {
            return this;
        }

        public ChangeProtectedDatabaseCompartmentDetails build() {
            ChangeProtectedDatabaseCompartmentDetails o = new ChangeProtectedDatabaseCompartmentDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectedDatabaseCompartmentDetails(" + "" + ")";
    }
}
