// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.RecoveryServiceSubnetCollection.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.List;

/** RecoveryServiceSubnetCollection */
public class RecoveryServiceSubnetCollection extends ExplicitlySetBmcModel {
    private List<RecoveryServiceSubnetSummary> items;

    public RecoveryServiceSubnetCollection() {
    }

    public List<RecoveryServiceSubnetSummary> getItems() {
        return items;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private List<RecoveryServiceSubnetSummary> items;

        public Builder items(List<RecoveryServiceSubnetSummary> items) {
            this.items = items;
            return this;
        }

        public Builder copy(RecoveryServiceSubnetCollection o) {
            this.items = o.items;
            return this;
        }

        /**
         * Unlike the SDK, this build does not mark items as explicitly set, even after the items
         * setter was called.
         */
        public RecoveryServiceSubnetCollection build() {
            RecoveryServiceSubnetCollection o = new RecoveryServiceSubnetCollection();
            o.items = items;
            return o;
        }
    }

    @Override
    public String toString() {
        return "RecoveryServiceSubnetCollection(" + "items=" + items + ")";
    }
}
