// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectionPolicySummary.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ProtectionPolicySummary */
public class ProtectionPolicySummary extends ExplicitlySetBmcModel {

    public ProtectionPolicySummary() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ProtectionPolicySummary o) {
            return this;
        }

        public ProtectionPolicySummary build() {
            ProtectionPolicySummary o = new ProtectionPolicySummary();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ProtectionPolicySummary(" + "" + ")";
    }
}
