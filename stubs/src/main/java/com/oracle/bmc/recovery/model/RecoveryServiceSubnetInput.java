// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.RecoveryServiceSubnetInput.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** RecoveryServiceSubnetInput */
public class RecoveryServiceSubnetInput extends ExplicitlySetBmcModel {

    public RecoveryServiceSubnetInput() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(RecoveryServiceSubnetInput o) {
            return this;
        }

        public RecoveryServiceSubnetInput build() {
            RecoveryServiceSubnetInput o = new RecoveryServiceSubnetInput();
            return o;
        }
    }

    @Override
    public String toString() {
        return "RecoveryServiceSubnetInput(" + "" + ")";
    }
}
