// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.CreateProtectedDatabaseResponse.
package com.oracle.bmc.recovery.responses;

/** CreateProtectedDatabaseResponse */
public class CreateProtectedDatabaseResponse {

    public CreateProtectedDatabaseResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CreateProtectedDatabaseResponse o) {
            return this;
        }

        public CreateProtectedDatabaseResponse build() {
            CreateProtectedDatabaseResponse o = new CreateProtectedDatabaseResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateProtectedDatabaseResponse(" + "" + ")";
    }
}
