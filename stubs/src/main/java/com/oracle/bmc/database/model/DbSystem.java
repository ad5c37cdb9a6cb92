// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.model.DbSystem.
package com.oracle.bmc.database.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** DbSystem */
public class DbSystem extends ExplicitlySetBmcModel {

    public DbSystem() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(DbSystem o) {
            return this;
        }

        public DbSystem build() {
            DbSystem o = new DbSystem();
            return o;
        }
    }

    @Override
    public String toString() {
        return "DbSystem(" + "" + ")";
    }
}
