// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectionPolicySummary.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.Date;

/** ProtectionPolicySummary */
public class ProtectionPolicySummary extends ExplicitlySetBmcModel {
    private String id;
    private String displayName;
    private String compartmentId;
    private Integer backupRetentionPeriodInDays;
    private Boolean isPredefinedPolicy;
    private String policyLockedDateTime;
    private LifecycleState lifecycleState;
    private String lifecycleDetails;
    private Date timeCreated;
    private Date timeUpdated;

    public ProtectionPolicySummary() {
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

    public Integer getBackupRetentionPeriodInDays() {
        return backupRetentionPeriodInDays;
    }

    public Boolean getIsPredefinedPolicy() {
        return isPredefinedPolicy;
    }

    public String getPolicyLockedDateTime() {
        return policyLockedDateTime;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public String getLifecycleDetails() {
        return lifecycleDetails;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public Date getTimeUpdated() {
        return timeUpdated;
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
        private Integer backupRetentionPeriodInDays;
        private Boolean isPredefinedPolicy;
        private String policyLockedDateTime;
        private LifecycleState lifecycleState;
        private String lifecycleDetails;
        private Date timeCreated;
        private Date timeUpdated;

        /**
         * Unlike the SDK, where each setter also records the property as explicitly set, these
         * setters only store the value.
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

        public Builder backupRetentionPeriodInDays(Integer backupRetentionPeriodInDays) {
            this.backupRetentionPeriodInDays = backupRetentionPeriodInDays;
            return this;
        }

        public Builder isPredefinedPolicy(Boolean isPredefinedPolicy) {
            this.isPredefinedPolicy = isPredefinedPolicy;
            return this;
        }

        public Builder policyLockedDateTime(String policyLockedDateTime) {
            this.policyLockedDateTime = policyLockedDateTime;
            return this;
        }

        public Builder lifecycleState(LifecycleState lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        public Builder lifecycleDetails(String lifecycleDetails) {
            this.lifecycleDetails = lifecycleDetails;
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

        /**
         * The SDK copies a property only if the source flagged it as explicitly set; this stub
         * copies all ten fields unconditionally.
         */
        public Builder copy(ProtectionPolicySummary o) {
            this.id = o.id;
            this.displayName = o.displayName;
            this.compartmentId = o.compartmentId;
            this.backupRetentionPeriodInDays = o.backupRetentionPeriodInDays;
            this.isPredefinedPolicy = o.isPredefinedPolicy;
            this.policyLockedDateTime = o.policyLockedDateTime;
            this.lifecycleState = o.lifecycleState;
            this.lifecycleDetails = o.lifecycleDetails;
            this.timeCreated = o.timeCreated;
            this.timeUpdated = o.timeUpdated;
            return this;
        }

        /**
         * The SDK build marks every recorded property as explicitly set on the new model; this
         * stub only assigns the fields.
         */
        public ProtectionPolicySummary build() {
            ProtectionPolicySummary o = new ProtectionPolicySummary();
            o.id = id;
            o.displayName = displayName;
            o.compartmentId = compartmentId;
            o.backupRetentionPeriodInDays = backupRetentionPeriodInDays;
            o.isPredefinedPolicy = isPredefinedPolicy;
            o.policyLockedDateTime = policyLockedDateTime;
            o.lifecycleState = lifecycleState;
            o.lifecycleDetails = lifecycleDetails;
            o.timeCreated = timeCreated;
            o.timeUpdated = timeUpdated;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ProtectionPolicySummary(" + "id=" + id + ", " + "displayName=" + displayName + ", " + "compartmentId=" + compartmentId + ", " + "backupRetentionPeriodInDays=" + backupRetentionPeriodInDays + ", " + "isPredefinedPolicy=" + isPredefinedPolicy + ", " + "policyLockedDateTime=" + policyLockedDateTime + ", " + "lifecycleState=" + lifecycleState + ", " + "lifecycleDetails=" + lifecycleDetails + ", " + "timeCreated=" + timeCreated + ", " + "timeUpdated=" + timeUpdated + ")";
    }
}
