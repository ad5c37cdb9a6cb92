// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.GetProtectedDatabaseResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** GetProtectedDatabaseResponse */
public class GetProtectedDatabaseResponse {
    /**
     * Unlike the SDK's GetProtectedDatabaseResponse, which extends BmcResponse, this stub keeps no
     * HTTP status code and no response headers, only the body and two header values.
     */
    private ProtectedDatabase protectedDatabase;
    private String etag;
    private String opcRequestId;

    public GetProtectedDatabaseResponse() {
    }

    public ProtectedDatabase getProtectedDatabase() {
        return protectedDatabase;
    }

    public String getEtag() {
        return etag;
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
        private ProtectedDatabase protectedDatabase;
        private String etag;
        private String opcRequestId;

        public Builder protectedDatabase(ProtectedDatabase protectedDatabase) {
            this.protectedDatabase = protectedDatabase;
            return this;
        }

        public Builder etag(String etag) {
            this.etag = etag;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder copy(GetProtectedDatabaseResponse o) {
            this.protectedDatabase = o.protectedDatabase;
            this.etag = o.etag;
            this.opcRequestId = o.opcRequestId;
            return this;
        }

        public GetProtectedDatabaseResponse build() {
            GetProtectedDatabaseResponse o = new GetProtectedDatabaseResponse();
            o.protectedDatabase = protectedDatabase;
            o.etag = etag;
            o.opcRequestId = opcRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetProtectedDatabaseResponse(" + "protectedDatabase=" + protectedDatabase + ", " + "etag=" + etag + ", " + "opcRequestId=" + opcRequestId + ")";
    }
}
