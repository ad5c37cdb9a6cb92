// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.RecoveryServiceSubnet.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** RecoveryServiceSubnet */
public class RecoveryServiceSubnet extends ExplicitlySetBmcModel {

    public RecoveryServiceSubnet() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(RecoveryServiceSubnet o) {
            return this;
        }

        public RecoveryServiceSubnet build() {
            RecoveryServiceSubnet o = new RecoveryServiceSubnet();
            return o;
        }
    }

    @Override
    public String toString() {
        return "RecoveryServiceSubnet(" + "" + ")";
    }
}
