// Stand-in for the maker's cloud SDK type com.oracle.bmc.identity.requests.ListCompartmentsRequest.
package com.oracle.bmc.identity.requests;

/** ListCompartmentsRequest */
public class ListCompartmentsRequest {

    public ListCompartmentsRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListCompartmentsRequest o) {
            return this;
        }

        public ListCompartmentsRequest build() {
            ListCompartmentsRequest o = new ListCompartmentsRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListCompartmentsRequest(" + "" + ")";
    }
}
