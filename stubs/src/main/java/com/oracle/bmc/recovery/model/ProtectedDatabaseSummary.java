// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectedDatabaseSummary.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ProtectedDatabaseSummary */
public class ProtectedDatabaseSummary extends ExplicitlySetBmcModel {

    public ProtectedDatabaseSummary() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ProtectedDatabaseSummary o) {
            return this;
        }

        public ProtectedDatabaseSummary build() {
            ProtectedDatabaseSummary o = new ProtectedDatabaseSummary();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ProtectedDatabaseSummary(" + "" + ")";
    }
}
