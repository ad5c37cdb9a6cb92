// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.CreateRecoveryServiceSubnetResponse.
package com.oracle.bmc.recovery.responses;

/** CreateRecoveryServiceSubnetResponse */
public class CreateRecoveryServiceSubnetResponse {

    public CreateRecoveryServiceSubnetResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CreateRecoveryServiceSubnetResponse o) {
            return this;
        }

        public CreateRecoveryServiceSubnetResponse build() {
            CreateRecoveryServiceSubnetResponse o = new CreateRecoveryServiceSubnetResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateRecoveryServiceSubnetResponse(" + "" + ")";
    }
}
