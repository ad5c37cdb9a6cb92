// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.CreateRecoveryServiceSubnetDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.List;

/** CreateRecoveryServiceSubnetDetails */
public class CreateRecoveryServiceSubnetDetails extends ExplicitlySetBmcModel {
    private String displayName;
    private String subnetId;
    private List<String> subnets;
    private List<String> nsgIds;
    private String vcnId;
    private String compartmentId;

    public CreateRecoveryServiceSubnetDetails() {
    }

    public String getDisplayName() {
        return displayName;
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

    public String getVcnId() {
        return vcnId;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String displayName;
        private String subnetId;
        private List<String> subnets;
        private List<String> nsgIds;
        private String vcnId;
        private String compartmentId;

        public Builder displayName(String displayName) {
            this.displayName = displayName;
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

        public Builder vcnId(String vcnId) {
            this.vcnId = vcnId;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        /**
         * Copies all six fields unconditionally, where the SDK copy takes only those the source
         * marked as explicitly set.
         */
        public Builder copy(CreateRecoveryServiceSubnetDetails o) {
            this.displayName = o.displayName;
            this.subnetId = o.subnetId;
            this.subnets = o.subnets;
            this.nsgIds = o.nsgIds;
            this.vcnId = o.vcnId;
            this.compartmentId = o.compartmentId;
            return this;
        }

        /**
         * Built objects carry no explicitly-set marks, unlike the SDK build.
         */
        public CreateRecoveryServiceSubnetDetails build() {
            CreateRecoveryServiceSubnetDetails o = new CreateRecoveryServiceSubnetDetails();
            o.displayName = displayName;
            o.subnetId = subnetId;
            o.subnets = subnets;
            o.nsgIds = nsgIds;
            o.vcnId = vcnId;
            o.compartmentId = compartmentId;
            return o;
        }
    }

    /**
     * Equality here is identity only; the SDK model compares field values.
     */
    @Override
    public String toString() {
        return "CreateRecoveryServiceSubnetDetails(" + "displayName=" + displayName + ", " + "subnetId=" + subnetId + ", " + "subnets=" + subnets + ", " + "nsgIds=" + nsgIds + ", " + "vcnId=" + vcnId + ", " + "compartmentId=" + compartmentId + ")";
    }
}
