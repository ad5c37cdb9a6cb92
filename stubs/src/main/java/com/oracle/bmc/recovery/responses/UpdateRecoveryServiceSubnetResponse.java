// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.UpdateRecoveryServiceSubnetResponse.
package com.oracle.bmc.recovery.responses;

/** UpdateRecoveryServiceSubnetResponse */
public class UpdateRecoveryServiceSubnetResponse {

    public UpdateRecoveryServiceSubnetResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(UpdateRecoveryServiceSubnetResponse o) {
            return this;
        }

        public UpdateRecoveryServiceSubnetResponse build() {
            UpdateRecoveryServiceSubnetResponse o = new UpdateRecoveryServiceSubnetResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateRecoveryServiceSubnetResponse(" + "" + ")";
    }
}
