// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectedDatabaseCollection.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ProtectedDatabaseCollection */
public class ProtectedDatabaseCollection extends ExplicitlySetBmcModel {

    public ProtectedDatabaseCollection() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ProtectedDatabaseCollection o) {
            return this;
        }

        public ProtectedDatabaseCollection build() {
            ProtectedDatabaseCollection o = new ProtectedDatabaseCollection();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ProtectedDatabaseCollection(" + "" + ")";
    }
}
