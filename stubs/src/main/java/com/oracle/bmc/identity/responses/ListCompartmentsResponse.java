// Stand-in for the maker's cloud SDK type com.oracle.bmc.identity.responses.ListCompartmentsResponse.
package com.oracle.bmc.identity.responses;

import com.oracle.bmc.identity.model.Compartment;
import java.util.List;

/** ListCompartmentsResponse */
public class ListCompartmentsResponse {
    /**
     * The SDK response also carries the HTTP status code and headers; only items and the two
     * header values are kept here.
     */
    private List<Compartment> items;
    private String opcNextPage;
    private String opcRequestId;

    public ListCompartmentsResponse() {
    }

    public List<Compartment> getItems() {
        return items;
    }

    public String getOpcNextPage() {
        return opcNextPage;
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private List<Compartment> items;
        private String opcNextPage;
        private String opcRequestId;

        public Builder items(List<Compartment> items) {
            this.items = items;
            return this;
        }

        public Builder opcNextPage(String opcNextPage) {
            this.opcNextPage = opcNextPage;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder copy(ListCompartmentsResponse o) {
            this.items = o.items;
            this.opcNextPage = o.opcNextPage;
            this.opcRequestId = o.opcRequestId;
            return this;
        }

        public ListCompartmentsResponse build() {
            ListCompartmentsResponse o = new ListCompartmentsResponse();
            o.items = items;
            o.opcNextPage = opcNextPage;
            o.opcRequestId = opcRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListCompartmentsResponse(" + "items=" + items + ", " + "opcNextPage=" + opcNextPage + ", " + "opcRequestId=" + opcRequestId + ")";
    }
}
