// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.Metrics.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** Metrics */
public class Metrics extends ExplicitlySetBmcModel {
    private Float backupSpaceUsedInGBs;
    private Float backupSpaceEstimateInGBs;
    private Float unprotectedWindowInSeconds;
    private Float dbSizeInGBs;
    private Boolean isRedoLogsEnabled;
    private Float retentionPeriodInDays;
    private Float minimumRecoveryNeededInDays;
    private Float currentRetentionPeriodInSeconds;

    public Metrics() {
    }

    public Float getBackupSpaceUsedInGBs() {
        return backupSpaceUsedInGBs;
    }

    public Float getBackupSpaceEstimateInGBs() {
        return backupSpaceEstimateInGBs;
    }

    public Float getUnprotectedWindowInSeconds() {
        return unprotectedWindowInSeconds;
    }

    public Float getDbSizeInGBs() {
        return dbSizeInGBs;
    }

    public Boolean getIsRedoLogsEnabled() {
        return isRedoLogsEnabled;
    }

    public Float getRetentionPeriodInDays() {
        return retentionPeriodInDays;
    }

    public Float getMinimumRecoveryNeededInDays() {
        return minimumRecoveryNeededInDays;
    }

    public Float getCurrentRetentionPeriodInSeconds() {
        return currentRetentionPeriodInSeconds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private Float backupSpaceUsedInGBs;
        private Float backupSpaceEstimateInGBs;
        private Float unprotectedWindowInSeconds;
        private Float dbSizeInGBs;
        private Boolean isRedoLogsEnabled;
        private Float retentionPeriodInDays;
        private Float minimumRecoveryNeededInDays;
        private Float currentRetentionPeriodInSeconds;

        /**
         * Setters just store the value; the SDK builder also records each one as explicitly set,
         * which none of these do.
         */
        public Builder backupSpaceUsedInGBs(Float backupSpaceUsedInGBs) {
            this.backupSpaceUsedInGBs = backupSpaceUsedInGBs;
            return this;
        }

        public Builder backupSpaceEstimateInGBs(Float backupSpaceEstimateInGBs) {
            this.backupSpaceEstimateInGBs = backupSpaceEstimateInGBs;
            return this;
        }

        public Builder unprotectedWindowInSeconds(Float unprotectedWindowInSeconds) {
            this.unprotectedWindowInSeconds = unprotectedWindowInSeconds;
            return this;
        }

        public Builder dbSizeInGBs(Float dbSizeInGBs) {
            this.dbSizeInGBs = dbSizeInGBs;
            return this;
        }

        public Builder isRedoLogsEnabled(Boolean isRedoLogsEnabled) {
            this.isRedoLogsEnabled = isRedoLogsEnabled;
            return this;
        }

        public Builder retentionPeriodInDays(Float retentionPeriodInDays) {
            this.retentionPeriodInDays = retentionPeriodInDays;
            return this;
        }

        public Builder minimumRecoveryNeededInDays(Float minimumRecoveryNeededInDays) {
            this.minimumRecoveryNeededInDays = minimumRecoveryNeededInDays;
            return this;
        }

        public Builder currentRetentionPeriodInSeconds(Float currentRetentionPeriodInSeconds) {
            this.currentRetentionPeriodInSeconds = currentRetentionPeriodInSeconds;
            return this;
        }

        /**
         * Copies all eight fields, nulls included, whereas the SDK copy takes only fields the
         * source marked as explicitly set.
         */
        public Builder copy(Metrics o) {
            this.backupSpaceUsedInGBs = o.backupSpaceUsedInGBs;
            this.backupSpaceEstimateInGBs = o.backupSpaceEstimateInGBs;
            this.unprotectedWindowInSeconds = o.unprotectedWindowInSeconds;
            this.dbSizeInGBs = o.dbSizeInGBs;
            this.isRedoLogsEnabled = o.isRedoLogsEnabled;
            this.retentionPeriodInDays = o.retentionPeriodInDays;
            this.minimumRecoveryNeededInDays = o.minimumRecoveryNeededInDays;
            this.currentRetentionPeriodInSeconds = o.currentRetentionPeriodInSeconds;
            return this;
        }

        /**
         * The result carries no explicitly-set marks, unlike the SDK build.
         */
        public Metrics build() {
            Metrics o = new Metrics();
            o.backupSpaceUsedInGBs = backupSpaceUsedInGBs;
            o.backupSpaceEstimateInGBs = backupSpaceEstimateInGBs;
            o.unprotectedWindowInSeconds = unprotectedWindowInSeconds;
            o.dbSizeInGBs = dbSizeInGBs;
            o.isRedoLogsEnabled = isRedoLogsEnabled;
            o.retentionPeriodInDays = retentionPeriodInDays;
            o.minimumRecoveryNeededInDays = minimumRecoveryNeededInDays;
            o.currentRetentionPeriodInSeconds = currentRetentionPeriodInSeconds;
            return o;
        }
    }

    /**
     * No equals or hashCode override, so comparison is by identity, unlike the SDK model's
     * field-wise equality.
     */
    @Override
    public String toString() {
        return "Metrics(" + "backupSpaceUsedInGBs=" + backupSpaceUsedInGBs + ", " + "backupSpaceEstimateInGBs=" + backupSpaceEstimateInGBs + ", " + "unprotectedWindowInSeconds=" + unprotectedWindowInSeconds + ", " + "dbSizeInGBs=" + dbSizeInGBs + ", " + "isRedoLogsEnabled=" + isRedoLogsEnabled + ", " + "retentionPeriodInDays=" + retentionPeriodInDays + ", " + "minimumRecoveryNeededInDays=" + minimumRecoveryNeededInDays + ", " + "currentRetentionPeriodInSeconds=" + currentRetentionPeriodInSeconds + ")";
    }
}
