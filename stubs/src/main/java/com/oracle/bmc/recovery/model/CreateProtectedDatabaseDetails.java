// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.CreateProtectedDatabaseDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** CreateProtectedDatabaseDetails */
public class CreateProtectedDatabaseDetails extends ExplicitlySetBmcModel {

    public CreateProtectedDatabaseDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CreateProtectedDatabaseDetails o) {
            return this;
        }

        public CreateProtectedDatabaseDetails build() {
            CreateProtectedDatabaseDetails o = new CreateProtectedDatabaseDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateProtectedDatabaseDetails(" + "" + ")";
    }
}
