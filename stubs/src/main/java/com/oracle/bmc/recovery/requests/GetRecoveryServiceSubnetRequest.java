// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.GetRecoveryServiceSubnetRequest.
package com.oracle.bmc.recovery.requests;

/** GetRecoveryServiceSubnetRequest */
public class GetRecoveryServiceSubnetRequest {

    public GetRecoveryServiceSubnetRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetRecoveryServiceSubnetRequest o) {
            return this;
        }

        public GetRecoveryServiceSubnetRequest build() {
            GetRecoveryServiceSubnetRequest o = new GetRecoveryServiceSubnetRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetRecoveryServiceSubnetRequest(" + "" + ")";
    }
}
