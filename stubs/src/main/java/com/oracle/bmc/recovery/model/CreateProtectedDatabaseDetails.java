// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.CreateProtectedDatabaseDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.List;
import java.util.Map;

/** CreateProtectedDatabaseDetails */
public class CreateProtectedDatabaseDetails extends ExplicitlySetBmcModel {
    private String displayName;
    private String dbUniqueName;
    private String password;
    private String protectionPolicyId;
    private List<RecoveryServiceSubnetInput> recoveryServiceSubnets;
    private String compartmentId;
    private String databaseId;
    private Integer databaseSizeInGBs;
    private Double changeRate;
    private Double compressionRatio;
    private Boolean isRedoLogsShipped;
    private String subscriptionId;
    private Map<String,String> freeformTags;
    private Map<String,Map<String,Object>> definedTags;

    public CreateProtectedDatabaseDetails() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public String getPassword() {
        return password;
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public List<RecoveryServiceSubnetInput> getRecoveryServiceSubnets() {
        return recoveryServiceSubnets;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public Integer getDatabaseSizeInGBs() {
        return databaseSizeInGBs;
    }

    public Double getChangeRate() {
        return changeRate;
    }

    public Double getCompressionRatio() {
        return compressionRatio;
    }

    public Boolean getIsRedoLogsShipped() {
        return isRedoLogsShipped;
    }

    public String getSubscriptionId() {
        return subscriptionId;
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
        private String displayName;
        private String dbUniqueName;
        private String password;
        private String protectionPolicyId;
        private List<RecoveryServiceSubnetInput> recoveryServiceSubnets;
        private String compartmentId;
        private String databaseId;
        private Integer databaseSizeInGBs;
        private Double changeRate;
        private Double compressionRatio;
        private Boolean isRedoLogsShipped;
        private String subscriptionId;
        private Map<String,String> freeformTags;
        private Map<String,Map<String,Object>> definedTags;

        /**
         * Setters only store the value; unlike the SDK builder, they do not add the field name to
         * an explicitly-set record, so nothing downstream can tell a field set to null from one
         * never set.
         */
        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder dbUniqueName(String dbUniqueName) {
            this.dbUniqueName = dbUniqueName;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder protectionPolicyId(String protectionPolicyId) {
            this.protectionPolicyId = protectionPolicyId;
            return this;
        }

        public Builder recoveryServiceSubnets(List<RecoveryServiceSubnetInput> recoveryServiceSubnets) {
            this.recoveryServiceSubnets = recoveryServiceSubnets;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder databaseId(String databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        public Builder databaseSizeInGBs(Integer databaseSizeInGBs) {
            this.databaseSizeInGBs = databaseSizeInGBs;
            return this;
        }

        public Builder changeRate(Double changeRate) {
            this.changeRate = changeRate;
            return this;
        }

        public Builder compressionRatio(Double compressionRatio) {
            this.compressionRatio = compressionRatio;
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

        public Builder freeformTags(Map<String,String> freeformTags) {
            this.freeformTags = freeformTags;
            return this;
        }

        public Builder definedTags(Map<String,Map<String,Object>> definedTags) {
            this.definedTags = definedTags;
            return this;
        }

        /**
         * Every field is copied as it stands, nulls included, whereas the SDK copy takes over only
         * fields the source marked as explicitly set.
         */
        public Builder copy(CreateProtectedDatabaseDetails o) {
            this.displayName = o.displayName;
            this.dbUniqueName = o.dbUniqueName;
            this.password = o.password;
            this.protectionPolicyId = o.protectionPolicyId;
            this.recoveryServiceSubnets = o.recoveryServiceSubnets;
            this.compartmentId = o.compartmentId;
            this.databaseId = o.databaseId;
            this.databaseSizeInGBs = o.databaseSizeInGBs;
            this.changeRate = o.changeRate;
            this.compressionRatio = o.compressionRatio;
            this.isRedoLogsShipped = o.isRedoLogsShipped;
            this.subscriptionId = o.subscriptionId;
            this.freeformTags = o.freeformTags;
            this.definedTags = o.definedTags;
            return this;
        }

        /**
         * The new object gets no explicitly-set marks, unlike the SDK build, which marks each
         * property the builder set.
         */
        public CreateProtectedDatabaseDetails build() {
            CreateProtectedDatabaseDetails o = new CreateProtectedDatabaseDetails();
            o.displayName = displayName;
            o.dbUniqueName = dbUniqueName;
            o.password = password;
            o.protectionPolicyId = protectionPolicyId;
            o.recoveryServiceSubnets = recoveryServiceSubnets;
            o.compartmentId = compartmentId;
            o.databaseId = databaseId;
            o.databaseSizeInGBs = databaseSizeInGBs;
            o.changeRate = changeRate;
            o.compressionRatio = compressionRatio;
            o.isRedoLogsShipped = isRedoLogsShipped;
            o.subscriptionId = subscriptionId;
            o.freeformTags = freeformTags;
            o.definedTags = definedTags;
            return o;
        }
    }

    /**
     * Only toString is overridden, so equality stays identity-based, unlike the SDK model, whose
     * equals and hashCode compare field values.
     */
    @Override
    public String toString() {
        return "CreateProtectedDatabaseDetails(" + "displayName=" + displayName + ", " + "dbUniqueName=" + dbUniqueName + ", " + "password=" + password + ", " + "protectionPolicyId=" + protectionPolicyId + ", " + "recoveryServiceSubnets=" + recoveryServiceSubnets + ", " + "compartmentId=" + compartmentId + ", " + "databaseId=" + databaseId + ", " + "databaseSizeInGBs=" + databaseSizeInGBs + ", " + "changeRate=" + changeRate + ", " + "compressionRatio=" + compressionRatio + ", " + "isRedoLogsShipped=" + isRedoLogsShipped + ", " + "subscriptionId=" + subscriptionId + ", " + "freeformTags=" + freeformTags + ", " + "definedTags=" + definedTags + ")";
    }
}
