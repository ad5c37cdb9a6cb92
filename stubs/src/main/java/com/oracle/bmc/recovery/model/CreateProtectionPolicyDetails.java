// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.CreateProtectionPolicyDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.Map;

/** CreateProtectionPolicyDetails */
public class CreateProtectionPolicyDetails extends ExplicitlySetBmcModel {
    private String displayName;
    private Integer backupRetentionPeriodInDays;
    private String compartmentId;
    private String policyLockedDateTime;
    private Boolean mustEnforceCloudLocality;
    private Map<String,String> freeformTags;

    public CreateProtectionPolicyDetails() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getBackupRetentionPeriodInDays() {
        return backupRetentionPeriodInDays;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getPolicyLockedDateTime() {
        return policyLockedDateTime;
    }

    public Boolean getMustEnforceCloudLocality() {
        return mustEnforceCloudLocality;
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
        private String compartmentId;
        private String policyLockedDateTime;
        private Boolean mustEnforceCloudLocality;
        private Map<String,String> freeformTags;

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder backupRetentionPeriodInDays(Integer backupRetentionPeriodInDays) {
            this.backupRetentionPeriodInDays = backupRetentionPeriodInDays;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder policyLockedDateTime(String policyLockedDateTime) {
            this.policyLockedDateTime = policyLockedDateTime;
            return this;
        }

        public Builder mustEnforceCloudLocality(Boolean mustEnforceCloudLocality) {
            this.mustEnforceCloudLocality = mustEnforceCloudLocality;
            return this;
        }

        public Builder freeformTags(Map<String,String> freeformTags) {
            this.freeformTags = freeformTags;
            return this;
        }

        /**
         * Copies every field, nulls included; the SDK copy skips fields the source never
         * explicitly set.
         */
        public Builder copy(CreateProtectionPolicyDetails o) {
            this.displayName = o.displayName;
            this.backupRetentionPeriodInDays = o.backupRetentionPeriodInDays;
            this.compartmentId = o.compartmentId;
            this.policyLockedDateTime = o.policyLockedDateTime;
            this.mustEnforceCloudLocality = o.mustEnforceCloudLocality;
            this.freeformTags = o.freeformTags;
            return this;
        }

        /**
         * Neither the setters nor build record which fields were set, unlike the SDK, which marks
         * each one on the built object.
         */
        public CreateProtectionPolicyDetails build() {
            CreateProtectionPolicyDetails o = new CreateProtectionPolicyDetails();
            o.displayName = displayName;
            o.backupRetentionPeriodInDays = backupRetentionPeriodInDays;
            o.compartmentId = compartmentId;
            o.policyLockedDateTime = policyLockedDateTime;
            o.mustEnforceCloudLocality = mustEnforceCloudLocality;
            o.freeformTags = freeformTags;
            return o;
        }
    }

    /**
     * No equals or hashCode here, so two instances with equal fields are unequal, unlike the SDK
     * model.
     */
    @Override
    public String toString() {
        return "CreateProtectionPolicyDetails(" + "displayName=" + displayName + ", " + "backupRetentionPeriodInDays=" + backupRetentionPeriodInDays + ", " + "compartmentId=" + compartmentId + ", " + "policyLockedDateTime=" + policyLockedDateTime + ", " + "mustEnforceCloudLocality=" + mustEnforceCloudLocality + ", " + "freeformTags=" + freeformTags + ")";
    }
}
