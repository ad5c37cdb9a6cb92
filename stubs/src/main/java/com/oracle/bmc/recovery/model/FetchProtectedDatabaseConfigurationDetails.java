// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.FetchProtectedDatabaseConfigurationDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** FetchProtectedDatabaseConfigurationDetails */
public class FetchProtectedDatabaseConfigurationDetails extends ExplicitlySetBmcModel {

    public FetchProtectedDatabaseConfigurationDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(FetchProtectedDatabaseConfigurationDetails o) {
            return this;
        }

        public FetchProtectedDatabaseConfigurationDetails build() {
            FetchProtectedDatabaseConfigurationDetails o = new FetchProtectedDatabaseConfigurationDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "FetchProtectedDatabaseConfigurationDetails(" + "" + ")";
    }
}
