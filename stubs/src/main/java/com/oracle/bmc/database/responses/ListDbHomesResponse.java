// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.responses.ListDbHomesResponse.
package com.oracle.bmc.database.responses;

/** ListDbHomesResponse */
public class ListDbHomesResponse {

    public ListDbHomesResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListDbHomesResponse o) {
            return this;
        }

        public ListDbHomesResponse build() {
            ListDbHomesResponse o = new ListDbHomesResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListDbHomesResponse(" + "" + ")";
    }
}
