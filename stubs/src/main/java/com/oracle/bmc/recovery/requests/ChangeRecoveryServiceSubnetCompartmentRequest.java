// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ChangeRecoveryServiceSubnetCompartmentRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** ChangeRecoveryServiceSubnetCompartmentRequest */
public class ChangeRecoveryServiceSubnetCompartmentRequest {
    private String recoveryServiceSubnetId;
    private ChangeRecoveryServiceSubnetCompartmentDetails changeRecoveryServiceSubnetCompartmentDetails;
    private String ifMatch;

    public ChangeRecoveryServiceSubnetCompartmentRequest() {
    }

    public String getRecoveryServiceSubnetId() {
        return recoveryServiceSubnetId;
    }

    public ChangeRecoveryServiceSubnetCompartmentDetails getChangeRecoveryServiceSubnetCompartmentDetails() {
        return changeRecoveryServiceSubnetCompartmentDetails;
    }

    public String getIfMatch() {
        return ifMatch;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String recoveryServiceSubnetId;
        private ChangeRecoveryServiceSubnetCompartmentDetails changeRecoveryServiceSubnetCompartmentDetails;
        private String ifMatch;

        public Builder recoveryServiceSubnetId(String recoveryServiceSubnetId) {
            this.recoveryServiceSubnetId = recoveryServiceSubnetId;
            return this;
        }

        public Builder changeRecoveryServiceSubnetCompartmentDetails(ChangeRecoveryServiceSubnetCompartmentDetails changeRecoveryServiceSubnetCompartmentDetails) {
            this.changeRecoveryServiceSubnetCompartmentDetails = changeRecoveryServiceSubnetCompartmentDetails;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        /**
         * This stub has no getBody$ getter to read the details back, unlike the SDK class, whose
         * getBody$ returns the same details object this method sets.
         */
        public Builder body$(ChangeRecoveryServiceSubnetCompartmentDetails body) {
            this.changeRecoveryServiceSubnetCompartmentDetails = body;
            return this;
        }

        public Builder copy(ChangeRecoveryServiceSubnetCompartmentRequest o) {
            this.recoveryServiceSubnetId = o.recoveryServiceSubnetId;
            this.changeRecoveryServiceSubnetCompartmentDetails = o.changeRecoveryServiceSubnetCompartmentDetails;
            this.ifMatch = o.ifMatch;
            return this;
        }

        public ChangeRecoveryServiceSubnetCompartmentRequest build() {
            ChangeRecoveryServiceSubnetCompartmentRequest o = new ChangeRecoveryServiceSubnetCompartmentRequest();
            o.recoveryServiceSubnetId = recoveryServiceSubnetId;
            o.changeRecoveryServiceSubnetCompartmentDetails = changeRecoveryServiceSubnetCompartmentDetails;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeRecoveryServiceSubnetCompartmentRequest(" + "recoveryServiceSubnetId=" + recoveryServiceSubnetId + ", " + "changeRecoveryServiceSubnetCompartmentDetails=" + changeRecoveryServiceSubnetCompartmentDetails + ", " + "ifMatch=" + ifMatch + ")";
    }
}
