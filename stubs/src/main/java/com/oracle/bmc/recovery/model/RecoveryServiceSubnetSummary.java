// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.RecoveryServiceSubnetSummary.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** RecoveryServiceSubnetSummary */
public class RecoveryServiceSubnetSummary extends ExplicitlySetBmcModel {

    public RecoveryServiceSubnetSummary() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(RecoveryServiceSubnetSummary o) {
            return this;
        }

        public RecoveryServiceSubnetSummary build() {
            RecoveryServiceSubnetSummary o = new RecoveryServiceSubnetSummary();
            return o;
        }
    }

    @Override
    public String toString() {
        return "RecoveryServiceSubnetSummary(" + "" + ")";
    }
}
