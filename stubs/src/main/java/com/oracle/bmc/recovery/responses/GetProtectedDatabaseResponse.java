// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.GetProtectedDatabaseResponse.
package com.oracle.bmc.recovery.responses;

/** GetProtectedDatabaseResponse */
public class GetProtectedDatabaseResponse {

    public GetProtectedDatabaseResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetProtectedDatabaseResponse o) {
            return this;
        }

        public GetProtectedDatabaseResponse build() {
            GetProtectedDatabaseResponse o = new GetProtectedDatabaseResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetProtectedDatabaseResponse(" + "" + ")";
    }
}
