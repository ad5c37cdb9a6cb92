// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.DeleteRecoveryServiceSubnetRequest.
package com.oracle.bmc.recovery.requests;

/** DeleteRecoveryServiceSubnetRequest */
public class DeleteRecoveryServiceSubnetRequest {

    public DeleteRecoveryServiceSubnetRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(DeleteRecoveryServiceSubnetRequest o) {
            return this;
        }

        public DeleteRecoveryServiceSubnetRequest build() {
            DeleteRecoveryServiceSubnetRequest o = new DeleteRecoveryServiceSubnetRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "DeleteRecoveryServiceSubnetRequest(" + "" + ")";
    }
}
