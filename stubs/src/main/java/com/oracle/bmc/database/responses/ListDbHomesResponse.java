// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.responses.ListDbHomesResponse.
package com.oracle.bmc.database.responses;

import com.oracle.bmc.database.model.DbHomeSummary;
import java.util.List;

/** ListDbHomesResponse */
public class ListDbHomesResponse {
    private List<DbHomeSummary> items;
    private String opcNextPage;

    public ListDbHomesResponse() {
    }

    public List<DbHomeSummary> getItems() {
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
        private List<DbHomeSummary> items;
        private String opcNextPage;

        public Builder items(List<DbHomeSummary> items) {
            this.items = items;
            return this;
        }

        public Builder opcNextPage(String opcNextPage) {
            this.opcNextPage = opcNextPage;
            return this;
        }

        public Builder copy(ListDbHomesResponse o) {
            this.items = o.items;
            this.opcNextPage = o.opcNextPage;
            return this;
        }

        public ListDbHomesResponse build() {
            ListDbHomesResponse o = new ListDbHomesResponse();
            o.items = items;
            o.opcNextPage = opcNextPage;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListDbHomesResponse(" + "items=" + items + ", " + "opcNextPage=" + opcNextPage + ")";
    }
}
