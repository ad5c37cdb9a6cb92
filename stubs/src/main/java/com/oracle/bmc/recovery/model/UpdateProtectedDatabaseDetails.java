// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.UpdateProtectedDatabaseDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** UpdateProtectedDatabaseDetails */
public class UpdateProtectedDatabaseDetails extends ExplicitlySetBmcModel {

    public UpdateProtectedDatabaseDetails() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(UpdateProtectedDatabaseDetails o) {
            return this;
        }

        public UpdateProtectedDatabaseDetails build() {
            UpdateProtectedDatabaseDetails o = new UpdateProtectedDatabaseDetails();
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateProtectedDatabaseDetails(" + "" + ")";
    }
}
