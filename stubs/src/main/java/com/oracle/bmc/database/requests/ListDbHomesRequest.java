// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.requests.ListDbHomesRequest.
package com.oracle.bmc.database.requests;

/** ListDbHomesRequest */
public class ListDbHomesRequest {
    private String compartmentId;
    private String dbSystemId;
    private String page;

    public ListDbHomesRequest() {
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getDbSystemId() {
        return dbSystemId;
    }

    public String getPage() {
        return page;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String compartmentId;
        private String dbSystemId;
        private String page;

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder dbSystemId(String dbSystemId) {
            this.dbSystemId = dbSystemId;
            return this;
        }

        public Builder page(String page) {
            this.page = page;
            return this;
        }

        public Builder copy(ListDbHomesRequest o) {
            this.compartmentId = o.compartmentId;
            this.dbSystemId = o.dbSystemId;
            this.page = o.page;
            return this;
        }

        public ListDbHomesRequest build() {
            ListDbHomesRequest o = new ListDbHomesRequest();
            o.compartmentId = compartmentId;
            o.dbSystemId = dbSystemId;
            o.page = page;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListDbHomesRequest(" + "compartmentId=" + compartmentId + ", " + "dbSystemId=" + dbSystemId + ", " + "page=" + page + ")";
    }
}
