// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.DeleteProtectedDatabaseResponse.
package com.oracle.bmc.recovery.responses;

/** DeleteProtectedDatabaseResponse */
public class DeleteProtectedDatabaseResponse {

    public DeleteProtectedDatabaseResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(DeleteProtectedDatabaseResponse o) {
            return this;
        }

        public DeleteProtectedDatabaseResponse build() {
            DeleteProtectedDatabaseResponse o = new DeleteProtectedDatabaseResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "DeleteProtectedDatabaseResponse(" + "" + ")";
    }
}
