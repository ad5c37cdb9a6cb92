// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ListRecoveryServiceSubnetsRequest.
package com.oracle.bmc.recovery.requests;

/** ListRecoveryServiceSubnetsRequest */
public class ListRecoveryServiceSubnetsRequest {

    public ListRecoveryServiceSubnetsRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListRecoveryServiceSubnetsRequest o) {
            return this;
        }

        public ListRecoveryServiceSubnetsRequest build() {
            ListRecoveryServiceSubnetsRequest o = new ListRecoveryServiceSubnetsRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListRecoveryServiceSubnetsRequest(" + "" + ")";
    }
}
