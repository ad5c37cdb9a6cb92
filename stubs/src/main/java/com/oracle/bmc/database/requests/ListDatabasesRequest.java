// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.requests.ListDatabasesRequest.
package com.oracle.bmc.database.requests;

/** ListDatabasesRequest */
public class ListDatabasesRequest {

    public ListDatabasesRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListDatabasesRequest o) {
            return this;
        }

        public ListDatabasesRequest build() {
            ListDatabasesRequest o = new ListDatabasesRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListDatabasesRequest(" + "" + ")";
    }
}
