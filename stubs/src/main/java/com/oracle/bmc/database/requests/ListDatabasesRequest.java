// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.requests.ListDatabasesRequest.
package com.oracle.bmc.database.requests;

/** ListDatabasesRequest */
public class ListDatabasesRequest {
    private String compartmentId;
    private String dbHomeId;
    private String systemId;
    private String page;

    public ListDatabasesRequest() {
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getDbHomeId() {
        return dbHomeId;
    }

    public String getSystemId() {
        return systemId;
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
        private String dbHomeId;
        private String systemId;
        private String page;

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder dbHomeId(String dbHomeId) {
            this.dbHomeId = dbHomeId;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder page(String page) {
            this.page = page;
            return this;
        }

        public Builder copy(ListDatabasesRequest o) {
            this.compartmentId = o.compartmentId;
            this.dbHomeId = o.dbHomeId;
            this.systemId = o.systemId;
            this.page = o.page;
            return this;
        }

        public ListDatabasesRequest build() {
            ListDatabasesRequest o = new ListDatabasesRequest();
            o.compartmentId = compartmentId;
            o.dbHomeId = dbHomeId;
            o.systemId = systemId;
            o.page = page;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListDatabasesRequest(" + "compartmentId=" + compartmentId + ", " + "dbHomeId=" + dbHomeId + ", " + "systemId=" + systemId + ", " + "page=" + page + ")";
    }
}
