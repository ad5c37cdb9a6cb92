// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.RecoveryServiceSubnetInput.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** RecoveryServiceSubnetInput */
public class RecoveryServiceSubnetInput extends ExplicitlySetBmcModel {
    private String recoveryServiceSubnetId;

    public RecoveryServiceSubnetInput() {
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

        /**
         * Only stores the value; the SDK builder setter also records the property name as
         * explicitly set, which this stub never does.
         */
        public Builder recoveryServiceSubnetId(String recoveryServiceSubnetId) {
            this.recoveryServiceSubnetId = recoveryServiceSubnetId;
            return this;
        }

        public Builder copy(RecoveryServiceSubnetInput o) {
            this.recoveryServiceSubnetId = o.recoveryServiceSubnetId;
            return this;
        }

        public RecoveryServiceSubnetInput build() {
            RecoveryServiceSubnetInput o = new RecoveryServiceSubnetInput();
            o.recoveryServiceSubnetId = recoveryServiceSubnetId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "RecoveryServiceSubnetInput(" + "recoveryServiceSubnetId=" + recoveryServiceSubnetId + ")";
    }
}
