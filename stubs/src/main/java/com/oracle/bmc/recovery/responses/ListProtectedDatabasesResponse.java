// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.ListProtectedDatabasesResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** ListProtectedDatabasesResponse */
public class ListProtectedDatabasesResponse {
    /**
     * Unlike the SDK's ListProtectedDatabasesResponse, which extends BmcResponse, this stub keeps
     * no HTTP status code and no response headers, only the collection and two header values.
     */
    private ProtectedDatabaseCollection protectedDatabaseCollection;
    private String opcRequestId;
    private String opcNextPage;

    public ListProtectedDatabasesResponse() {
    }

    public ProtectedDatabaseCollection getProtectedDatabaseCollection() {
        return protectedDatabaseCollection;
    }

    public String getOpcRequestId() {
        return opcRequestId;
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
        private ProtectedDatabaseCollection protectedDatabaseCollection;
        private String opcRequestId;
        private String opcNextPage;

        public Builder protectedDatabaseCollection(ProtectedDatabaseCollection protectedDatabaseCollection) {
            this.protectedDatabaseCollection = protectedDatabaseCollection;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder opcNextPage(String opcNextPage) {
            this.opcNextPage = opcNextPage;
            return this;
        }

        public Builder copy(ListProtectedDatabasesResponse o) {
            this.protectedDatabaseCollection = o.protectedDatabaseCollection;
            this.opcRequestId = o.opcRequestId;
            this.opcNextPage = o.opcNextPage;
            return this;
        }

        public ListProtectedDatabasesResponse build() {
            ListProtectedDatabasesResponse o = new ListProtectedDatabasesResponse();
            o.protectedDatabaseCollection = protectedDatabaseCollection;
            o.opcRequestId = opcRequestId;
            o.opcNextPage = opcNextPage;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListProtectedDatabasesResponse(" + "protectedDatabaseCollection=" + protectedDatabaseCollection + ", " + "opcRequestId=" + opcRequestId + ", " + "opcNextPage=" + opcNextPage + ")";
    }
}
