// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.requests.ListDbHomesRequest.
package com.oracle.bmc.database.requests;

/** ListDbHomesRequest */
public class ListDbHomesRequest {

    public ListDbHomesRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListDbHomesRequest o) {
            return this;
        }

        public ListDbHomesRequest build() {
            ListDbHomesRequest o = new ListDbHomesRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListDbHomesRequest(" + "" + ")";
    }
}
