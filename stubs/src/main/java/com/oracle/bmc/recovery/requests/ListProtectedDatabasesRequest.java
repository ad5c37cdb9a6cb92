// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ListProtectedDatabasesRequest.
package com.oracle.bmc.recovery.requests;

/** ListProtectedDatabasesRequest */
public class ListProtectedDatabasesRequest {

    public ListProtectedDatabasesRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListProtectedDatabasesRequest o) {
            return this;
        }

        public ListProtectedDatabasesRequest build() {
            ListProtectedDatabasesRequest o = new ListProtectedDatabasesRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListProtectedDatabasesRequest(" + "" + ")";
    }
}
