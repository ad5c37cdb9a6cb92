// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.UpdateRecoveryServiceSubnetRequest.
package com.oracle.bmc.recovery.requests;

/** UpdateRecoveryServiceSubnetRequest */
public class UpdateRecoveryServiceSubnetRequest {

    public UpdateRecoveryServiceSubnetRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(UpdateRecoveryServiceSubnetRequest o) {
            return this;
        }

        public UpdateRecoveryServiceSubnetRequest build() {
            UpdateRecoveryServiceSubnetRequest o = new UpdateRecoveryServiceSubnetRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateRecoveryServiceSubnetRequest(" + "" + ")";
    }
}
