// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.ChangeRecoveryServiceSubnetCompartmentResponse.
package com.oracle.bmc.recovery.responses;

/** ChangeRecoveryServiceSubnetCompartmentResponse */
public class ChangeRecoveryServiceSubnetCompartmentResponse {

    public ChangeRecoveryServiceSubnetCompartmentResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ChangeRecoveryServiceSubnetCompartmentResponse o) {
            return this;
        }

        public ChangeRecoveryServiceSubnetCompartmentResponse build() {
            ChangeRecoveryServiceSubnetCompartmentResponse o = new ChangeRecoveryServiceSubnetCompartmentResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeRecoveryServiceSubnetCompartmentResponse(" + "" + ")";
    }
}
