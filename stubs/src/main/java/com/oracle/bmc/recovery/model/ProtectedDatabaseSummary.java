// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectedDatabaseSummary.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.Date;
import java.util.Map;

/** ProtectedDatabaseSummary */
public class ProtectedDatabaseSummary extends ExplicitlySetBmcModel {
    private String id;
    private String displayName;
    private String compartmentId;
    private String dbUniqueName;
    private String vpcUserName;
    private Double databaseSizeInGBs;
    private String protectionPolicyId;
    private String databaseId;
    private LifecycleState lifecycleState;
    private Health health;
    private String lifecycleDetails;
    private String healthDetails;
    private Metrics metrics;
    private Boolean isRedoLogsShipped;
    private Date timeCreated;
    private Date timeUpdated;
    private Map<String,String> freeformTags;

    public ProtectedDatabaseSummary() {
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public String getVpcUserName() {
        return vpcUserName;
    }

    public Double getDatabaseSizeInGBs() {
        return databaseSizeInGBs;
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public Health getHealth() {
        return health;
    }

    public String getLifecycleDetails() {
        return lifecycleDetails;
    }

    public String getHealthDetails() {
        return healthDetails;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public Boolean getIsRedoLogsShipped() {
        return isRedoLogsShipped;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public Date getTimeUpdated() {
        return timeUpdated;
    }

    public Map<String,String> getFreeformTags() {
        return freeformTags;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String id;
        private String displayName;
        private String compartmentId;
        private String dbUniqueName;
        private String vpcUserName;
        private Double databaseSizeInGBs;
        private String protectionPolicyId;
        private String databaseId;
        private LifecycleState lifecycleState;
        private Health health;
        private String lifecycleDetails;
        private String healthDetails;
        private Metrics metrics;
        private Boolean isRedoLogsShipped;
        private Date timeCreated;
        private Date timeUpdated;
        private Map<String,String> freeformTags;

        /**
         * In the SDK each builder setter also records its property as explicitly set; the setters
         * in this stub only store the value.
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder dbUniqueName(String dbUniqueName) {
            this.dbUniqueName = dbUniqueName;
            return this;
        }

        public Builder vpcUserName(String vpcUserName) {
            this.vpcUserName = vpcUserName;
            return this;
        }

        public Builder databaseSizeInGBs(Double databaseSizeInGBs) {
            this.databaseSizeInGBs = databaseSizeInGBs;
            return this;
        }

        public Builder protectionPolicyId(String protectionPolicyId) {
            this.protectionPolicyId = protectionPolicyId;
            return this;
        }

        public Builder databaseId(String databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        public Builder lifecycleState(LifecycleState lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        public Builder health(Health health) {
            this.health = health;
            return this;
        }

        public Builder lifecycleDetails(String lifecycleDetails) {
            this.lifecycleDetails = lifecycleDetails;
            return this;
        }

        public Builder healthDetails(String healthDetails) {
            this.healthDetails = healthDetails;
            return this;
        }

        public Builder metrics(Metrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder isRedoLogsShipped(Boolean isRedoLogsShipped) {
            this.isRedoLogsShipped = isRedoLogsShipped;
            return this;
        }

        public Builder timeCreated(Date timeCreated) {
            this.timeCreated = timeCreated;
            return this;
        }

        public Builder timeUpdated(Date timeUpdated) {
            this.timeUpdated = timeUpdated;
            return this;
        }

        public Builder freeformTags(Map<String,String> freeformTags) {
            this.freeformTags = freeformTags;
            return this;
        }

        /**
         * The SDK copies a property only when the source model marked it as explicitly set; this
         * stub copies all seventeen fields unconditionally, null ones included.
         */
        public Builder copy(ProtectedDatabaseSummary o) {
            this.id = o.id;
            this.displayName = o.displayName;
            this.compartmentId = o.compartmentId;
            this.dbUniqueName = o.dbUniqueName;
            this.vpcUserName = o.vpcUserName;
            this.databaseSizeInGBs = o.databaseSizeInGBs;
            this.protectionPolicyId = o.protectionPolicyId;
            this.databaseId = o.databaseId;
            this.lifecycleState = o.lifecycleState;
            this.health = o.health;
            this.lifecycleDetails = o.lifecycleDetails;
            this.healthDetails = o.healthDetails;
            this.metrics = o.metrics;
            this.isRedoLogsShipped = o.isRedoLogsShipped;
            this.timeCreated = o.timeCreated;
            this.timeUpdated = o.timeUpdated;
            this.freeformTags = o.freeformTags;
            return this;
        }

        /**
         * Unlike the SDK, which marks every property recorded by the setters as explicitly set on
         * the new model, this build only assigns the fields.
         */
        public ProtectedDatabaseSummary build() {
            ProtectedDatabaseSummary o = new ProtectedDatabaseSummary();
            o.id = id;
            o.displayName = displayName;
            o.compartmentId = compartmentId;
            o.dbUniqueName = dbUniqueName;
            o.vpcUserName = vpcUserName;
            o.databaseSizeInGBs = databaseSizeInGBs;
            o.protectionPolicyId = protectionPolicyId;
            o.databaseId = databaseId;
            o.lifecycleState = lifecycleState;
            o.health = health;
            o.lifecycleDetails = lifecycleDetails;
            o.healthDetails = healthDetails;
            o.metrics = metrics;
            o.isRedoLogsShipped = isRedoLogsShipped;
            o.timeCreated = timeCreated;
            o.timeUpdated = timeUpdated;
            o.freeformTags = freeformTags;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ProtectedDatabaseSummary(" + "id=" + id + ", " + "displayName=" + displayName + ", " + "compartmentId=" + compartmentId + ", " + "dbUniqueName=" + dbUniqueName + ", " + "vpcUserName=" + vpcUserName + ", " + "databaseSizeInGBs=" + databaseSizeInGBs + ", " + "protectionPolicyId=" + protectionPolicyId + ", " + "databaseId=" + databaseId + ", " + "lifecycleState=" + lifecycleState + ", " + "health=" + health + ", " + "lifecycleDetails=" + lifecycleDetails + ", " + "healthDetails=" + healthDetails + ", " + "metrics=" + metrics + ", " + "isRedoLogsShipped=" + isRedoLogsShipped + ", " + "timeCreated=" + timeCreated + ", " + "timeUpdated=" + timeUpdated + ", " + "freeformTags=" + freeformTags + ")";
    }
}
