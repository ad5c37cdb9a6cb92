// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectionPolicyCollection.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.List;

/** ProtectionPolicyCollection */
public class ProtectionPolicyCollection extends ExplicitlySetBmcModel {
    private List<ProtectionPolicySummary> items;

    public ProtectionPolicyCollection() {
    }

    public List<ProtectionPolicySummary> getItems() {
        return items;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private List<ProtectionPolicySummary> items;

        public Builder items(List<ProtectionPolicySummary> items) {
            this.items = items;
            return this;
        }

        public Builder copy(ProtectionPolicyCollection o) {
            this.items = o.items;
            return this;
        }

        /**
         * The SDK build marks items as explicitly set when its setter was called; this stub never
         * marks it.
         */
        public ProtectionPolicyCollection build() {
            ProtectionPolicyCollection o = new ProtectionPolicyCollection();
            o.items = items;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ProtectionPolicyCollection(" + "items=" + items + ")";
    }
}
