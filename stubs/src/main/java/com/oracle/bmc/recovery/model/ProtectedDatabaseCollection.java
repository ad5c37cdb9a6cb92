// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.ProtectedDatabaseCollection.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.List;

/** ProtectedDatabaseCollection */
public class ProtectedDatabaseCollection extends ExplicitlySetBmcModel {
    private List<ProtectedDatabaseSummary> items;

    public ProtectedDatabaseCollection() {
    }

    public List<ProtectedDatabaseSummary> getItems() {
        return items;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private List<ProtectedDatabaseSummary> items;

        public Builder items(List<ProtectedDatabaseSummary> items) {
            this.items = items;
            return this;
        }

        public Builder copy(ProtectedDatabaseCollection o) {
            this.items = o.items;
            return this;
        }

        /**
         * Unlike the SDK, whose build marks each property set through the builder as explicitly
         * set, this stub records and marks nothing.
         */
        public ProtectedDatabaseCollection build() {
            ProtectedDatabaseCollection o = new ProtectedDatabaseCollection();
            o.items = items;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ProtectedDatabaseCollection(" + "items=" + items + ")";
    }
}
