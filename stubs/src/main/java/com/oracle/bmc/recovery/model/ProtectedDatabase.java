// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectedDatabase.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** ProtectedDatabase */
public class ProtectedDatabase extends ExplicitlySetBmcModel {
    private String id;
    private String displayName;
    private String compartmentId;
    private String dbUniqueName;
    private String vpcUserName;
    private Double databaseSizeInGBs;
    private String protectionPolicyId;
    private String policyLockedDateTime;
    private List<RecoveryServiceSubnetDetails> recoveryServiceSubnets;
    private String databaseId;
    private LifecycleState lifecycleState;
    private Health health;
    private String lifecycleDetails;
    private String healthDetails;
    private Boolean isReadOnlyResource;
    private Metrics metrics;
    private Boolean isRedoLogsShipped;
    private String subscriptionId;
    private Date timeCreated;
    private Date timeUpdated;
    private Map<String,String> freeformTags;
    private Map<String,Map<String,Object>> definedTags;

    public ProtectedDatabase() {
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

    public String getPolicyLockedDateTime() {
        return policyLockedDateTime;
    }

    public List<RecoveryServiceSubnetDetails> getRecoveryServiceSubnets() {
        return recoveryServiceSubnets;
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

    public Boolean getIsReadOnlyResource() {
        return isReadOnlyResource;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public Boolean getIsRedoLogsShipped() {
        return isRedoLogsShipped;
    }

    public String getSubscriptionId() {
        return subscriptionId;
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

    public Map<String,Map<String,Object>> getDefinedTags() {
        return definedTags;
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
        private String policyLockedDateTime;
        private List<RecoveryServiceSubnetDetails> recoveryServiceSubnets;
        private String databaseId;
        private LifecycleState lifecycleState;
        private Health health;
        private String lifecycleDetails;
        private String healthDetails;
        private Boolean isReadOnlyResource;
        private Metrics metrics;
        private Boolean isRedoLogsShipped;
        private String subscriptionId;
        private Date timeCreated;
        private Date timeUpdated;
        private Map<String,String> freeformTags;
        private Map<String,Map<String,Object>> definedTags;

        /**
         * Setters only store the value and return this; unlike the SDK builder, they do not record
         * the field name as explicitly set, so later code cannot tell a field set to null from one
         * never touched.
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

        public Builder policyLockedDateTime(String policyLockedDateTime) {
            this.policyLockedDateTime = policyLockedDateTime;
            return this;
        }

        public Builder recoveryServiceSubnets(List<RecoveryServiceSubnetDetails> recoveryServiceSubnets) {
            this.recoveryServiceSubnets = recoveryServiceSubnets;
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

        public Builder isReadOnlyResource(Boolean isReadOnlyResource) {
            this.isReadOnlyResource = isReadOnlyResource;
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

        public Builder subscriptionId(String subscriptionId) {
            this.subscriptionId = subscriptionId;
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

        public Builder definedTags(Map<String,Map<String,Object>> definedTags) {
            this.definedTags = definedTags;
            return this;
        }

        /**
         * Every field is copied as it stands, nulls included, so toBuilder carries over all
         * twenty-two fields; the SDK copy takes over only those fields the source object marked as
         * explicitly set.
         */
        public Builder copy(ProtectedDatabase o) {
            this.id = o.id;
            this.displayName = o.displayName;
            this.compartmentId = o.compartmentId;
            this.dbUniqueName = o.dbUniqueName;
            this.vpcUserName = o.vpcUserName;
            this.databaseSizeInGBs = o.databaseSizeInGBs;
            this.protectionPolicyId = o.protectionPolicyId;
            this.policyLockedDateTime = o.policyLockedDateTime;
            this.recoveryServiceSubnets = o.recoveryServiceSubnets;
            this.databaseId = o.databaseId;
            this.lifecycleState = o.lifecycleState;
            this.health = o.health;
            this.lifecycleDetails = o.lifecycleDetails;
            this.healthDetails = o.healthDetails;
            this.isReadOnlyResource = o.isReadOnlyResource;
            this.metrics = o.metrics;
            this.isRedoLogsShipped = o.isRedoLogsShipped;
            this.subscriptionId = o.subscriptionId;
            this.timeCreated = o.timeCreated;
            this.timeUpdated = o.timeUpdated;
            this.freeformTags = o.freeformTags;
            this.definedTags = o.definedTags;
            return this;
        }

        /**
         * The built object gets no explicitly-set marks, unlike the SDK build, which marks each
         * property the builder set on the new model.
         */
        public ProtectedDatabase build() {
            ProtectedDatabase o = new ProtectedDatabase();
            o.id = id;
            o.displayName = displayName;
            o.compartmentId = compartmentId;
            o.dbUniqueName = dbUniqueName;
            o.vpcUserName = vpcUserName;
            o.databaseSizeInGBs = databaseSizeInGBs;
            o.protectionPolicyId = protectionPolicyId;
            o.policyLockedDateTime = policyLockedDateTime;
            o.recoveryServiceSubnets = recoveryServiceSubnets;
            o.databaseId = databaseId;
            o.lifecycleState = lifecycleState;
            o.health = health;
            o.lifecycleDetails = lifecycleDetails;
            o.healthDetails = healthDetails;
            o.isReadOnlyResource = isReadOnlyResource;
            o.metrics = metrics;
            o.isRedoLogsShipped = isRedoLogsShipped;
            o.subscriptionId = subscriptionId;
            o.timeCreated = timeCreated;
            o.timeUpdated = timeUpdated;
            o.freeformTags = freeformTags;
            o.definedTags = definedTags;
            return o;
        }
    }

    /**
     * Only toString is overridden here, so two instances with equal field values are still unequal
     * and hash apart, unlike the SDK model, whose equals and hashCode compare fields.
     */
    @Override
    public String toString() {
        return "ProtectedDatabase(" + "id=" + id + ", " + "displayName=" + displayName + ", " + "compartmentId=" + compartmentId + ", " + "dbUniqueName=" + dbUniqueName + ", " + "vpcUserName=" + vpcUserName + ", " + "databaseSizeInGBs=" + databaseSizeInGBs + ", " + "protectionPolicyId=" + protectionPolicyId + ", " + "policyLockedDateTime=" + policyLockedDateTime + ", " + "recoveryServiceSubnets=" + recoveryServiceSubnets + ", " + "databaseId=" + databaseId + ", " + "lifecycleState=" + lifecycleState + ", " + "health=" + health + ", " + "lifecycleDetails=" + lifecycleDetails + ", " + "healthDetails=" + healthDetails + ", " + "isReadOnlyResource=" + isReadOnlyResource + ", " + "metrics=" + metrics + ", " + "isRedoLogsShipped=" + isRedoLogsShipped + ", " + "subscriptionId=" + subscriptionId + ", " + "timeCreated=" + timeCreated + ", " + "timeUpdated=" + timeUpdated + ", " + "freeformTags=" + freeformTags + ", " + "definedTags=" + definedTags + ")";
    }
}
