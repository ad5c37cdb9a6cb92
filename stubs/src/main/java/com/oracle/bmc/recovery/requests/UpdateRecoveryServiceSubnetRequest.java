// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.UpdateRecoveryServiceSubnetRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** UpdateRecoveryServiceSubnetRequest */
public class UpdateRecoveryServiceSubnetRequest {
    private String recoveryServiceSubnetId;
    private UpdateRecoveryServiceSubnetDetails updateRecoveryServiceSubnetDetails;
    private String ifMatch;

    public UpdateRecoveryServiceSubnetRequest() {
    }

    public String getRecoveryServiceSubnetId() {
        return recoveryServiceSubnetId;
    }

    public UpdateRecoveryServiceSubnetDetails getUpdateRecoveryServiceSubnetDetails() {
        return updateRecoveryServiceSubnetDetails;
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
        private UpdateRecoveryServiceSubnetDetails updateRecoveryServiceSubnetDetails;
        private String ifMatch;

        public Builder recoveryServiceSubnetId(String recoveryServiceSubnetId) {
            this.recoveryServiceSubnetId = recoveryServiceSubnetId;
            return this;
        }

        public Builder updateRecoveryServiceSubnetDetails(UpdateRecoveryServiceSubnetDetails updateRecoveryServiceSubnetDetails) {
            this.updateRecoveryServiceSubnetDetails = updateRecoveryServiceSubnetDetails;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        public Builder body$(UpdateRecoveryServiceSubnetDetails body) {
            this.updateRecoveryServiceSubnetDetails = body;
            return this;
        }

        /**
         * Copies only these three fields, while the SDK builder's copy also carries over the
         * invocation callback and retry configuration, which this stub does not have.
         */
        public Builder copy(UpdateRecoveryServiceSubnetRequest o) {
            this.recoveryServiceSubnetId = o.recoveryServiceSubnetId;
            this.updateRecoveryServiceSubnetDetails = o.updateRecoveryServiceSubnetDetails;
            this.ifMatch = o.ifMatch;
            return this;
        }

        public UpdateRecoveryServiceSubnetRequest build() {
            UpdateRecoveryServiceSubnetRequest o = new UpdateRecoveryServiceSubnetRequest();
            o.recoveryServiceSubnetId = recoveryServiceSubnetId;
            o.updateRecoveryServiceSubnetDetails = updateRecoveryServiceSubnetDetails;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateRecoveryServiceSubnetRequest(" + "recoveryServiceSubnetId=" + recoveryServiceSubnetId + ", " + "updateRecoveryServiceSubnetDetails=" + updateRecoveryServiceSubnetDetails + ", " + "ifMatch=" + ifMatch + ")";
    }
}
