// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.model.DatabaseSummary.
package com.oracle.bmc.database.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** DatabaseSummary */
public class DatabaseSummary extends ExplicitlySetBmcModel {
    private String id;
    private String compartmentId;
    private String dbName;
    private String dbUniqueName;
    private String dbHomeId;
    private LifecycleState lifecycleState;

    public DatabaseSummary() {
    }

    public String getId() {
        return id;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public String getDbHomeId() {
        return dbHomeId;
    }

    public LifecycleState getLifecycleState() {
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
        private String dbName;
        private String dbUniqueName;
        private String dbHomeId;
        private LifecycleState lifecycleState;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder dbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public Builder dbUniqueName(String dbUniqueName) {
            this.dbUniqueName = dbUniqueName;
            return this;
        }

        public Builder dbHomeId(String dbHomeId) {
            this.dbHomeId = dbHomeId;
            return this;
        }

        public Builder lifecycleState(LifecycleState lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        /**
         * Copies every field, nulls too, unlike the SDK builder, which copies only the fields the
         * source marks as explicitly set.
         */
        public Builder copy(DatabaseSummary o) {
            this.id = o.id;
            this.compartmentId = o.compartmentId;
            this.dbName = o.dbName;
            this.dbUniqueName = o.dbUniqueName;
            this.dbHomeId = o.dbHomeId;
            this.lifecycleState = o.lifecycleState;
            return this;
        }

        public DatabaseSummary build() {
            DatabaseSummary o = new DatabaseSummary();
            o.id = id;
            o.compartmentId = compartmentId;
            o.dbName = dbName;
            o.dbUniqueName = dbUniqueName;
            o.dbHomeId = dbHomeId;
            o.lifecycleState = lifecycleState;
            return o;
        }
    }

    /** State of a database. */
    public enum LifecycleState {
        /**
         * These constants carry no wire value, unlike the SDK enum, which pairs each with its text
         * form and maps unknown text to UnknownEnumValue.
         */
        Provisioning, Available, Updating, BackupInProgress, Upgrading, Converting, Terminating, Terminated, RestoreFailed, Failed, UnknownEnumValue
    }

    @Override
    public String toString() {
        return "DatabaseSummary(" + "id=" + id + ", " + "compartmentId=" + compartmentId + ", " + "dbName=" + dbName + ", " + "dbUniqueName=" + dbUniqueName + ", " + "dbHomeId=" + dbHomeId + ", " + "lifecycleState=" + lifecycleState + ")";
    }
}
