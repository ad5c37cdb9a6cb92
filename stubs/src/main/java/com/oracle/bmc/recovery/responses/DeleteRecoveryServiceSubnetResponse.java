// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.DeleteRecoveryServiceSubnetResponse.
package com.oracle.bmc.recovery.responses;

/** DeleteRecoveryServiceSubnetResponse */
public class DeleteRecoveryServiceSubnetResponse {

    public DeleteRecoveryServiceSubnetResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(DeleteRecoveryServiceSubnetResponse o) {
            return this;
        }

        public DeleteRecoveryServiceSubnetResponse build() {
            DeleteRecoveryServiceSubnetResponse o = new DeleteRecoveryServiceSubnetResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "DeleteRecoveryServiceSubnetResponse(" + "" + ")";
    }
}
