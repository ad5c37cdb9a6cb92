// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.requests.GetDbSystemRequest.
package com.oracle.bmc.database.requests;

/** GetDbSystemRequest */
public class GetDbSystemRequest {
    /**
     * The only field in this stub; the SDK request also carries a retry configuration and an
     * invocation callback.
     */
    private String dbSystemId;

    public GetDbSystemRequest() {
    }

    public String getDbSystemId() {
        return dbSystemId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String dbSystemId;

        public Builder dbSystemId(String dbSystemId) {
            this.dbSystemId = dbSystemId;
            return this;
        }

        public Builder copy(GetDbSystemRequest o) {
            this.dbSystemId = o.dbSystemId;
            return this;
        }

        public GetDbSystemRequest build() {
            GetDbSystemRequest o = new GetDbSystemRequest();
            o.dbSystemId = dbSystemId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetDbSystemRequest(" + "dbSystemId=" + dbSystemId + ")";
    }
}
