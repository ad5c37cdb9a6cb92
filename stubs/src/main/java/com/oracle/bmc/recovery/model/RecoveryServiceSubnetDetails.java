// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.RecoveryServiceSubnetDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** RecoveryServiceSubnetDetails */
public class RecoveryServiceSubnetDetails extends ExplicitlySetBmcModel {
    private String recoveryServiceSubnetId;
    private LifecycleState lifecycleState;

    public RecoveryServiceSubnetDetails() {
    }

    public String getRecoveryServiceSubnetId() {
        return recoveryServiceSubnetId;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String recoveryServiceSubnetId;
        private LifecycleState lifecycleState;

        public Builder recoveryServiceSubnetId(String recoveryServiceSubnetId) {
            this.recoveryServiceSubnetId = recoveryServiceSubnetId;
            return this;
        }

        public Builder lifecycleState(LifecycleState lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        /**
         * Copies both fields unconditionally, unlike the SDK builder's copy, which takes over only
         * the properties the source model reports as explicitly set.
         */
        public Builder copy(RecoveryServiceSubnetDetails o) {
            this.recoveryServiceSubnetId = o.recoveryServiceSubnetId;
            this.lifecycleState = o.lifecycleState;
            return this;
        }

        public RecoveryServiceSubnetDetails build() {
            RecoveryServiceSubnetDetails o = new RecoveryServiceSubnetDetails();
            o.recoveryServiceSubnetId = recoveryServiceSubnetId;
            o.lifecycleState = lifecycleState;
            return o;
        }
    }

    @Override
    public String toString() {
        return "RecoveryServiceSubnetDetails(" + "recoveryServiceSubnetId=" + recoveryServiceSubnetId + ", " + "lifecycleState=" + lifecycleState + ")";
    }
}
