// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.UpdateProtectedDatabaseRequest.
package com.oracle.bmc.recovery.requests;

/** UpdateProtectedDatabaseRequest */
public class UpdateProtectedDatabaseRequest {

    public UpdateProtectedDatabaseRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(UpdateProtectedDatabaseRequest o) {
            return this;
        }

        public UpdateProtectedDatabaseRequest build() {
            UpdateProtectedDatabaseRequest o = new UpdateProtectedDatabaseRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateProtectedDatabaseRequest(" + "" + ")";
    }
}
