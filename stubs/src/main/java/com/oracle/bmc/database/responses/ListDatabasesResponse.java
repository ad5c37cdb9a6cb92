// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.responses.ListDatabasesResponse.
package com.oracle.bmc.database.responses;

/** ListDatabasesResponse */
public class ListDatabasesResponse {

    public ListDatabasesResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListDatabasesResponse o) {
            return this;
        }

        public ListDatabasesResponse build() {
            ListDatabasesResponse o = new ListDatabasesResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListDatabasesResponse(" + "" + ")";
    }
}
