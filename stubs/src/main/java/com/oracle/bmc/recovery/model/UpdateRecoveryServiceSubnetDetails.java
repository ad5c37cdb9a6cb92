// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.UpdateRecoveryServiceSubnetDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.List;

/** UpdateRecoveryServiceSubnetDetails */
public class UpdateRecoveryServiceSubnetDetails extends ExplicitlySetBmcModel {
    private String displayName;
    private List<String> subnets;
    private List<String> nsgIds;

    public UpdateRecoveryServiceSubnetDetails() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getSubnets() {
        return subnets;
    }

    public List<String> getNsgIds() {
        return nsgIds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String displayName;
        private List<String> subnets;
        private List<String> nsgIds;

        public Builder displayName(String displayName) {
            this.displayName = displayName;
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

        /**
         * Copies all three fields unconditionally, where the SDK builder's copy takes over only
         * explicitly set properties.
         */
        public Builder copy(UpdateRecoveryServiceSubnetDetails o) {
            this.displayName = o.displayName;
            this.subnets = o.subnets;
            this.nsgIds = o.nsgIds;
            return this;
        }

        public UpdateRecoveryServiceSubnetDetails build() {
            UpdateRecoveryServiceSubnetDetails o = new UpdateRecoveryServiceSubnetDetails();
            o.displayName = displayName;
            o.subnets = subnets;
            o.nsgIds = nsgIds;
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateRecoveryServiceSubnetDetails(" + "displayName=" + displayName + ", " + "subnets=" + subnets + ", " + "nsgIds=" + nsgIds + ")";
    }
}
