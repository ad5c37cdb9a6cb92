// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.GetRecoveryServiceSubnetRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** GetRecoveryServiceSubnetRequest */
public class GetRecoveryServiceSubnetRequest {
    private String recoveryServiceSubnetId;

    public GetRecoveryServiceSubnetRequest() {
    }

    public String getRecoveryServiceSubnetId() {
        return recoveryServiceSubnetId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String recoveryServiceSubnetId;

        public Builder recoveryServiceSubnetId(String recoveryServiceSubnetId) {
            this.recoveryServiceSubnetId = recoveryServiceSubnetId;
            return this;
        }

        public Builder copy(GetRecoveryServiceSubnetRequest o) {
            this.recoveryServiceSubnetId = o.recoveryServiceSubnetId;
            return this;
        }

        public GetRecoveryServiceSubnetRequest build() {
            GetRecoveryServiceSubnetRequest o = new GetRecoveryServiceSubnetRequest();
            o.recoveryServiceSubnetId = recoveryServiceSubnetId;
            return o;
        }
    }

    /**
     * Prints no super= entry, unlike the SDK class's toString.
     */
    @Override
    public String toString() {
        return "GetRecoveryServiceSubnetRequest(" + "recoveryServiceSubnetId=" + recoveryServiceSubnetId + ")";
    }
}
