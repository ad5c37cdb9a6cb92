// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.responses.GetDbSystemResponse.
package com.oracle.bmc.database.responses;

import com.oracle.bmc.database.model.DbSystem;

/** GetDbSystemResponse */
public class GetDbSystemResponse {
    private DbSystem dbSystem;
    private String opcRequestId;

    public GetDbSystemResponse() {
    }

    public DbSystem getDbSystem() {
        return dbSystem;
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
        private DbSystem dbSystem;
        private String opcRequestId;

        public Builder dbSystem(DbSystem dbSystem) {
            this.dbSystem = dbSystem;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder copy(GetDbSystemResponse o) {
            this.dbSystem = o.dbSystem;
            this.opcRequestId = o.opcRequestId;
            return this;
        }

        public GetDbSystemResponse build() {
            GetDbSystemResponse o = new GetDbSystemResponse();
            o.dbSystem = dbSystem;
            o.opcRequestId = opcRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetDbSystemResponse(" + "dbSystem=" + dbSystem + ", " + "opcRequestId=" + opcRequestId + ")";
    }
}
