// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ChangeRecoveryServiceSubnetCompartmentRequest.
package com.oracle.bmc.recovery.requests;

/** ChangeRecoveryServiceSubnetCompartmentRequest */
public class ChangeRecoveryServiceSubnetCompartmentRequest {

    public ChangeRecoveryServiceSubnetCompartmentRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ChangeRecoveryServiceSubnetCompartmentRequest o) {
            return this;
        }

        public ChangeRecoveryServiceSubnetCompartmentRequest build() {
            ChangeRecoveryServiceSubnetCompartmentRequest o = new ChangeRecoveryServiceSubnetCompartmentRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeRecoveryServiceSubnetCompartmentRequest(" + "" + ")";
    }
}
