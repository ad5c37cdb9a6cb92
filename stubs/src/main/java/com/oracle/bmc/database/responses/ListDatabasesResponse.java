// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.responses.ListDatabasesResponse.
package com.oracle.bmc.database.responses;

import com.oracle.bmc.database.model.DatabaseSummary;
import java.util.List;

/** ListDatabasesResponse */
public class ListDatabasesResponse {
    private List<DatabaseSummary> items;
    private String opcNextPage;

    public ListDatabasesResponse() {
    }

    public List<DatabaseSummary> getItems() {
        return items;
    }

    public String getOpcNextPage() {
        return opcNextPage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private List<DatabaseSummary> items;
        private String opcNextPage;

        public Builder items(List<DatabaseSummary> items) {
            this.items = items;
            return this;
        }

        public Builder opcNextPage(String opcNextPage) {
            this.opcNextPage = opcNextPage;
            return this;
        }

        public Builder copy(ListDatabasesResponse o) {
            this.items = o.items;
            this.opcNextPage = o.opcNextPage;
            return this;
        }

        public ListDatabasesResponse build() {
            ListDatabasesResponse o = new ListDatabasesResponse();
            o.items = items;
            o.opcNextPage = opcNextPage;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListDatabasesResponse(" + "items=" + items + ", " + "opcNextPage=" + opcNextPage + ")";
    }
}
