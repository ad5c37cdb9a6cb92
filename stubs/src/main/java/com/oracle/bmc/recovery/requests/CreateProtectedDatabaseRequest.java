// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.CreateProtectedDatabaseRequest.
package com.oracle.bmc.recovery.requests;

/** CreateProtectedDatabaseRequest */
public class CreateProtectedDatabaseRequest {

    public CreateProtectedDatabaseRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CreateProtectedDatabaseRequest o) {
            return this;
        }

        public CreateProtectedDatabaseRequest build() {
            CreateProtectedDatabaseRequest o = new CreateProtectedDatabaseRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateProtectedDatabaseRequest(" + "" + ")";
    }
}
