// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.DeleteRecoveryServiceSubnetRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** DeleteRecoveryServiceSubnetRequest */
public class DeleteRecoveryServiceSubnetRequest {
    private String recoveryServiceSubnetId;
    private String ifMatch;

    public DeleteRecoveryServiceSubnetRequest() {
    }

    public String getRecoveryServiceSubnetId() {
        return recoveryServiceSubnetId;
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
        private String ifMatch;

        public Builder recoveryServiceSubnetId(String recoveryServiceSubnetId) {
            this.recoveryServiceSubnetId = recoveryServiceSubnetId;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        public Builder copy(DeleteRecoveryServiceSubnetRequest o) {
            this.recoveryServiceSubnetId = o.recoveryServiceSubnetId;
            this.ifMatch = o.ifMatch;
            return this;
        }

        public DeleteRecoveryServiceSubnetRequest build() {
            DeleteRecoveryServiceSubnetRequest o = new DeleteRecoveryServiceSubnetRequest();
            o.recoveryServiceSubnetId = recoveryServiceSubnetId;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    /**
     * Lists only the two fields, without the super= entry that the SDK class's toString adds.
     */
    @Override
    public String toString() {
        return "DeleteRecoveryServiceSubnetRequest(" + "recoveryServiceSubnetId=" + recoveryServiceSubnetId + ", " + "ifMatch=" + ifMatch + ")";
    }
}
