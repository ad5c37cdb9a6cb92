// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectionPolicy.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ProtectionPolicy */
public class ProtectionPolicy extends ExplicitlySetBmcModel {

    public ProtectionPolicy() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ProtectionPolicy o) {
            return this;
        }

        public ProtectionPolicy build() {
            ProtectionPolicy o = new ProtectionPolicy();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ProtectionPolicy(" + "" + ")";
    }
}
