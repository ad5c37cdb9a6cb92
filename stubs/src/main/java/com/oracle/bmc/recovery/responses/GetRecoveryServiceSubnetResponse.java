// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.GetRecoveryServiceSubnetResponse.
package com.oracle.bmc.recovery.responses;

/** GetRecoveryServiceSubnetResponse */
public class GetRecoveryServiceSubnetResponse {

    public GetRecoveryServiceSubnetResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetRecoveryServiceSubnetResponse o) {
            return this;
        }

        public GetRecoveryServiceSubnetResponse build() {
            GetRecoveryServiceSubnetResponse o = new GetRecoveryServiceSubnetResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetRecoveryServiceSubnetResponse(" + "" + ")";
    }
}
