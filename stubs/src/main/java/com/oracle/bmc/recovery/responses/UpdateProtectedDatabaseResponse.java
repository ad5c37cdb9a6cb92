// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.UpdateProtectedDatabaseResponse.
package com.oracle.bmc.recovery.responses;

/** UpdateProtectedDatabaseResponse */
public class UpdateProtectedDatabaseResponse {

    public UpdateProtectedDatabaseResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(UpdateProtectedDatabaseResponse o) {
            return this;
        }

        public UpdateProtectedDatabaseResponse build() {
            UpdateProtectedDatabaseResponse o = new UpdateProtectedDatabaseResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateProtectedDatabaseResponse(" + "" + ")";
    }
}
