// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.CreateRecoveryServiceSubnetRequest.
package com.oracle.bmc.recovery.requests;

/** CreateRecoveryServiceSubnetRequest */
public class CreateRecoveryServiceSubnetRequest {

    public CreateRecoveryServiceSubnetRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CreateRecoveryServiceSubnetRequest o) {
            return this;
        }

        public CreateRecoveryServiceSubnetRequest build() {
            CreateRecoveryServiceSubnetRequest o = new CreateRecoveryServiceSubnetRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateRecoveryServiceSubnetRequest(" + "" + ")";
    }
}
