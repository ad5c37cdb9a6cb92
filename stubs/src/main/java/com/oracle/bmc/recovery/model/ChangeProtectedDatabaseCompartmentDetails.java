// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ChangeProtectedDatabaseCompartmentDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ChangeProtectedDatabaseCompartmentDetails */
public class ChangeProtectedDatabaseCompartmentDetails extends ExplicitlySetBmcModel {
    private String compartmentId;

    public ChangeProtectedDatabaseCompartmentDetails() {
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

        public Builder copy(ChangeProtectedDatabaseCompartmentDetails o) {
            this.compartmentId = o.compartmentId;
            return this;
        }

        /**
         * Unlike the real SDK builder, build here copies only the value and marks no property as
         * explicitly set on the new model.
         */
        public ChangeProtectedDatabaseCompartmentDetails build() {
            ChangeProtectedDatabaseCompartmentDetails o = new ChangeProtectedDatabaseCompartmentDetails();
            o.compartmentId = compartmentId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectedDatabaseCompartmentDetails(" + "compartmentId=" + compartmentId + ")";
    }
}
