// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.RecoveryServiceSubnetSummary.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.Date;
import java.util.List;

/** RecoveryServiceSubnetSummary */
public class RecoveryServiceSubnetSummary extends ExplicitlySetBmcModel {
    private String id;
    private String displayName;
    private String compartmentId;
    private String vcnId;
    private String subnetId;
    private List<String> subnets;
    private List<String> nsgIds;
    private LifecycleState lifecycleState;
    private String lifecycleDetails;
    private Date timeCreated;
    private Date timeUpdated;

    public RecoveryServiceSubnetSummary() {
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

    public String getVcnId() {
        return vcnId;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public List<String> getSubnets() {
        return subnets;
    }

    public List<String> getNsgIds() {
        return nsgIds;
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
        private String vcnId;
        private String subnetId;
        private List<String> subnets;
        private List<String> nsgIds;
        private LifecycleState lifecycleState;
        private String lifecycleDetails;
        private Date timeCreated;
        private Date timeUpdated;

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

        public Builder vcnId(String vcnId) {
            this.vcnId = vcnId;
            return this;
        }

        public Builder subnetId(String subnetId) {
            this.subnetId = subnetId;
            return this;
        }

        public Builder subnets(List<String> subnets) {
            this.subnets = subnets;
            return this;
        }

        public Builder nsgIds(List<String> nsgIds) {
            this.nsgIds = nsgIds;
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
         * Copies every field whether or not it was set on the source, unlike the SDK builder's
         * copy, which takes over only explicitly set properties.
         */
        public Builder copy(RecoveryServiceSubnetSummary o) {
            this.id = o.id;
            this.displayName = o.displayName;
            this.compartmentId = o.compartmentId;
            this.vcnId = o.vcnId;
            this.subnetId = o.subnetId;
            this.subnets = o.subnets;
            this.nsgIds = o.nsgIds;
            this.lifecycleState = o.lifecycleState;
            this.lifecycleDetails = o.lifecycleDetails;
            this.timeCreated = o.timeCreated;
            this.timeUpdated = o.timeUpdated;
            return this;
        }

        /**
         * Assigns the fields directly; the SDK build() also hands the builder's set of explicitly
         * set property names to the new model, which this stub never records.
         */
        public RecoveryServiceSubnetSummary build() {
            RecoveryServiceSubnetSummary o = new RecoveryServiceSubnetSummary();
            o.id = id;
            o.displayName = displayName;
            o.compartmentId = compartmentId;
            o.vcnId = vcnId;
            o.subnetId = subnetId;
            o.subnets = subnets;
            o.nsgIds = nsgIds;
            o.lifecycleState = lifecycleState;
            o.lifecycleDetails = lifecycleDetails;
            o.timeCreated = timeCreated;
            o.timeUpdated = timeUpdated;
            return o;
        }
    }

    /**
     * No equals or hashCode is overridden here, so two summaries with equal field values compare
     * unequal, unlike the SDK model, which compares them by value.
     */
    @Override
    public String toString() {
        return "RecoveryServiceSubnetSummary(" + "id=" + id + ", " + "displayName=" + displayName + ", " + "compartmentId=" + compartmentId + ", " + "vcnId=" + vcnId + ", " + "subnetId=" + subnetId + ", " + "subnets=" + subnets + ", " + "nsgIds=" + nsgIds + ", " + "lifecycleState=" + lifecycleState + ", " + "lifecycleDetails=" + lifecycleDetails + ", " + "timeCreated=" + timeCreated + ", " + "timeUpdated=" + timeUpdated + ")";
    }
}
