// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.ListRecoveryServiceSubnetsResponse.
package com.oracle.bmc.recovery.responses;

/** ListRecoveryServiceSubnetsResponse */
public class ListRecoveryServiceSubnetsResponse {

    public ListRecoveryServiceSubnetsResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListRecoveryServiceSubnetsResponse o) {
            return this;
        }

        public ListRecoveryServiceSubnetsResponse build() {
            ListRecoveryServiceSubnetsResponse o = new ListRecoveryServiceSubnetsResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListRecoveryServiceSubnetsResponse(" + "" + ")";
    }
}
