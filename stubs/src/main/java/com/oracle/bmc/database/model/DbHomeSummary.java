// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.model.DbHomeSummary.
package com.oracle.bmc.database.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** DbHomeSummary */
public class DbHomeSummary extends ExplicitlySetBmcModel {
    private String id;
    private String compartmentId;
    private String displayName;
    private String dbSystemId;
    private String dbHomeLocation;
    /**
     * Plain text in this stub; the SDK class types the state with its own LifecycleState enum.
     */
    private String lifecycleState;

    public DbHomeSummary() {
    }

    public String getId() {
        return id;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDbSystemId() {
        return dbSystemId;
    }

    public String getDbHomeLocation() {
        return dbHomeLocation;
    }

    public String getLifecycleState() {
        return lifecycleState;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String id;
        private String compartmentId;
        private String displayName;
        private String dbSystemId;
        private String dbHomeLocation;
        private String lifecycleState;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder dbSystemId(String dbSystemId) {
            this.dbSystemId = dbSystemId;
            return this;
        }

        public Builder dbHomeLocation(String dbHomeLocation) {
            this.dbHomeLocation = dbHomeLocation;
            return this;
        }

        public Builder lifecycleState(String lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        /**
         * Copies every field, nulls too, unlike the SDK builder, which copies only the fields the
         * source marks as explicitly set.
         */
        public Builder copy(DbHomeSummary o) {
            this.id = o.id;
            this.compartmentId = o.compartmentId;
            this.displayName = o.displayName;
            this.dbSystemId = o.dbSystemId;
            this.dbHomeLocation = o.dbHomeLocation;
            this.lifecycleState = o.lifecycleState;
            return this;
        }

        public DbHomeSummary build() {
            DbHomeSummary o = new DbHomeSummary();
            o.id = id;
            o.compartmentId = compartmentId;
            o.displayName = displayName;
            o.dbSystemId = dbSystemId;
            o.dbHomeLocation = dbHomeLocation;
            o.lifecycleState = lifecycleState;
            return o;
        }
    }

    @Override
    public String toString() {
        return "DbHomeSummary(" + "id=" + id + ", " + "compartmentId=" + compartmentId + ", " + "displayName=" + displayName + ", " + "dbSystemId=" + dbSystemId + ", " + "dbHomeLocation=" + dbHomeLocation + ", " + "lifecycleState=" + lifecycleState + ")";
    }
}
