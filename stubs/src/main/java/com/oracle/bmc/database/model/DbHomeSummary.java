// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.model.DbHomeSummary.
package com.oracle.bmc.database.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** DbHomeSummary */
public class DbHomeSummary extends ExplicitlySetBmcModel {

    public DbHomeSummary() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(DbHomeSummary o) {
            return this;
        }

        public DbHomeSummary build() {
            DbHomeSummary o = new DbHomeSummary();
            return o;
        }
    }

    @Override
    public String toString() {
        return "DbHomeSummary(" + "" + ")";
    }
}
