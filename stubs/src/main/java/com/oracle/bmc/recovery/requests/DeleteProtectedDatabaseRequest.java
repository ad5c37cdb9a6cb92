// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.DeleteProtectedDatabaseRequest.
package com.oracle.bmc.recovery.requests;

/** DeleteProtectedDatabaseRequest */
public class DeleteProtectedDatabaseRequest {

    public DeleteProtectedDatabaseRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(DeleteProtectedDatabaseRequest o) {
            return this;
        }

        public DeleteProtectedDatabaseRequest build() {
            DeleteProtectedDatabaseRequest o = new DeleteProtectedDatabaseRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "DeleteProtectedDatabaseRequest(" + "" + ")";
    }
}
