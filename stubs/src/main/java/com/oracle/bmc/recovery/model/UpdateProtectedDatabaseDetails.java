// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.UpdateProtectedDatabaseDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.List;
import java.util.Map;

/** UpdateProtectedDatabaseDetails */
public class UpdateProtectedDatabaseDetails extends ExplicitlySetBmcModel {
    private String displayName;
    private Integer databaseSizeInGBs;
    private String password;
    private String protectionPolicyId;
    private List<RecoveryServiceSubnetInput> recoveryServiceSubnets;
    private Boolean isRedoLogsShipped;
    private Map<String,String> freeformTags;
    private Map<String,Map<String,Object>> definedTags;

    public UpdateProtectedDatabaseDetails() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getDatabaseSizeInGBs() {
        return databaseSizeInGBs;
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

    public Boolean getIsRedoLogsShipped() {
        return isRedoLogsShipped;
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
        private Integer databaseSizeInGBs;
        private String password;
        private String protectionPolicyId;
        private List<RecoveryServiceSubnetInput> recoveryServiceSubnets;
        private Boolean isRedoLogsShipped;
        private Map<String,String> freeformTags;
        private Map<String,Map<String,Object>> definedTags;

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder databaseSizeInGBs(Integer databaseSizeInGBs) {
            this.databaseSizeInGBs = databaseSizeInGBs;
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

        public Builder isRedoLogsShipped(Boolean isRedoLogsShipped) {
            this.isRedoLogsShipped = isRedoLogsShipped;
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
         * Copies all eight fields unconditionally, where the SDK builder's copy takes over only
         * the properties the source marks as explicitly set.
         */
        public Builder copy(UpdateProtectedDatabaseDetails o) {
            this.displayName = o.displayName;
            this.databaseSizeInGBs = o.databaseSizeInGBs;
            this.password = o.password;
            this.protectionPolicyId = o.protectionPolicyId;
            this.recoveryServiceSubnets = o.recoveryServiceSubnets;
            this.isRedoLogsShipped = o.isRedoLogsShipped;
            this.freeformTags = o.freeformTags;
            this.definedTags = o.definedTags;
            return this;
        }

        public UpdateProtectedDatabaseDetails build() {
            UpdateProtectedDatabaseDetails o = new UpdateProtectedDatabaseDetails();
            o.displayName = displayName;
            o.databaseSizeInGBs = databaseSizeInGBs;
            o.password = password;
            o.protectionPolicyId = protectionPolicyId;
            o.recoveryServiceSubnets = recoveryServiceSubnets;
            o.isRedoLogsShipped = isRedoLogsShipped;
            o.freeformTags = freeformTags;
            o.definedTags = definedTags;
            return o;
        }
    }

    /**
     * With no equals or hashCode override, instances compare by identity in this stub, while the
     * SDK model compares them by field values.
     */
    @Override
    public String toString() {
        return "UpdateProtectedDatabaseDetails(" + "displayName=" + displayName + ", " + "databaseSizeInGBs=" + databaseSizeInGBs + ", " + "password=" + password + ", " + "protectionPolicyId=" + protectionPolicyId + ", " + "recoveryServiceSubnets=" + recoveryServiceSubnets + ", " + "isRedoLogsShipped=" + isRedoLogsShipped + ", " + "freeformTags=" + freeformTags + ", " + "definedTags=" + definedTags + ")";
    }
}
