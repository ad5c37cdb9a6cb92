// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectedDatabase.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** ProtectedDatabase */
public class ProtectedDatabase extends ExplicitlySetBmcModel {

    public ProtectedDatabase() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ProtectedDatabase o) {
            return this;
        }

        public ProtectedDatabase build() {
            ProtectedDatabase o = new ProtectedDatabase();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ProtectedDatabase(" + "" + ")";
    }
}
