// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.model.DatabaseSummary.
package com.oracle.bmc.database.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** DatabaseSummary */
public class DatabaseSummary extends ExplicitlySetBmcModel {

    public DatabaseSummary() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(DatabaseSummary o) {
            return this;
        }

        public DatabaseSummary build() {
            DatabaseSummary o = new DatabaseSummary();
            return o;
        }
    }

    @Override
    public String toString() {
        return "DatabaseSummary(" + "" + ")";
    }
}
