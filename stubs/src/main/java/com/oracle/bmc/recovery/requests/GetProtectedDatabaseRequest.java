// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.GetProtectedDatabaseRequest.
package com.oracle.bmc.recovery.requests;

/** GetProtectedDatabaseRequest */
public class GetProtectedDatabaseRequest {

    public GetProtectedDatabaseRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetProtectedDatabaseRequest o) {
            return this;
        }

        public GetProtectedDatabaseRequest build() {
            GetProtectedDatabaseRequest o = new GetProtectedDatabaseRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetProtectedDatabaseRequest(" + "" + ")";
    }
}
