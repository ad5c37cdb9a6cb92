// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.ListProtectedDatabasesResponse.
package com.oracle.bmc.recovery.responses;

/** ListProtectedDatabasesResponse */
public class ListProtectedDatabasesResponse {

    public ListProtectedDatabasesResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListProtectedDatabasesResponse o) {
            return this;
        }

        public ListProtectedDatabasesResponse build() {
            ListProtectedDatabasesResponse o = new ListProtectedDatabasesResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListProtectedDatabasesResponse(" + "" + ")";
    }
}
