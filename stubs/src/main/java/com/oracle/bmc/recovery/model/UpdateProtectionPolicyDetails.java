// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.UpdateProtectionPolicyDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.Map;

/** UpdateProtectionPolicyDetails */
public class UpdateProtectionPolicyDetails extends ExplicitlySetBmcModel {
    private String displayName;
    private Integer backupRetentionPeriodInDays;
    private String policyLockedDateTime;
    private Map<String,String> freeformTags;

    public UpdateProtectionPolicyDetails() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getBackupRetentionPeriodInDays() {
        return backupRetentionPeriodInDays;
    }

    public String getPolicyLockedDateTime() {
        return policyLockedDateTime;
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
        private String displayName;
        private Integer backupRetentionPeriodInDays;
        private String policyLockedDateTime;
        private Map<String,String> freeformTags;

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder backupRetentionPeriodInDays(Integer backupRetentionPeriodInDays) {
            this.backupRetentionPeriodInDays = backupRetentionPeriodInDays;
            return this;
        }

        public Builder policyLockedDateTime(String policyLockedDateTime) {
            this.policyLockedDateTime = policyLockedDateTime;
            return this;
        }

        public Builder freeformTags(Map<String,String> freeformTags) {
            this.freeformTags = freeformTags;
            return this;
        }

        /**
         * Copies every field unconditionally, unlike the SDK builder's copy, which takes over only
         * the properties the source marks as explicitly set.
         */
        public Builder copy(UpdateProtectionPolicyDetails o) {
            this.displayName = o.displayName;
            this.backupRetentionPeriodInDays = o.backupRetentionPeriodInDays;
            this.policyLockedDateTime = o.policyLockedDateTime;
            this.freeformTags = o.freeformTags;
            return this;
        }

        public UpdateProtectionPolicyDetails build() {
            UpdateProtectionPolicyDetails o = new UpdateProtectionPolicyDetails();
            o.displayName = displayName;
            o.backupRetentionPeriodInDays = backupRetentionPeriodInDays;
            o.policyLockedDateTime = policyLockedDateTime;
            o.freeformTags = freeformTags;
            return o;
        }
    }

    /**
     * Without an equals or hashCode override, two instances with the same values are unequal here,
     * unlike the SDK model.
     */
    @Override
    public String toString() {
        return "UpdateProtectionPolicyDetails(" + "displayName=" + displayName + ", " + "backupRetentionPeriodInDays=" + backupRetentionPeriodInDays + ", " + "policyLockedDateTime=" + policyLockedDateTime + ", " + "freeformTags=" + freeformTags + ")";
    }
}
