// Stand-in for the maker's cloud SDK type com.oracle.bmc.identity.responses.ListCompartmentsResponse.
package com.oracle.bmc.identity.responses;

/** ListCompartmentsResponse */
public class ListCompartmentsResponse {

    public ListCompartmentsResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListCompartmentsResponse o) {
            return this;
        }

        public ListCompartmentsResponse build() {
            ListCompartmentsResponse o = new ListCompartmentsResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListCompartmentsResponse(" + "" + ")";
    }
}
