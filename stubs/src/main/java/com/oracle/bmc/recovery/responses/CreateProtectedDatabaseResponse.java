// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.CreateProtectedDatabaseResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** CreateProtectedDatabaseResponse */
public class CreateProtectedDatabaseResponse {
    private ProtectedDatabase protectedDatabase;
    private String etag;
    private String opcRequestId;
    private String opcWorkRequestId;

    public CreateProtectedDatabaseResponse() {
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

    public String getOpcWorkRequestId() {
        return opcWorkRequestId;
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
        private String opcWorkRequestId;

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

        public Builder opcWorkRequestId(String opcWorkRequestId) {
            this.opcWorkRequestId = opcWorkRequestId;
            return this;
        }

        public Builder copy(CreateProtectedDatabaseResponse o) {
            this.protectedDatabase = o.protectedDatabase;
            this.etag = o.etag;
            this.opcRequestId = o.opcRequestId;
            this.opcWorkRequestId = o.opcWorkRequestId;
            return this;
        }

        /**
         * Sets only these four fields, while the SDK response also carries the HTTP status code
         * and response headers, which this stub has no way to set.
         */
        public CreateProtectedDatabaseResponse build() {
            CreateProtectedDatabaseResponse o = new CreateProtectedDatabaseResponse();
            o.protectedDatabase = protectedDatabase;
            o.etag = etag;
            o.opcRequestId = opcRequestId;
            o.opcWorkRequestId = opcWorkRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateProtectedDatabaseResponse(" + "protectedDatabase=" + protectedDatabase + ", " + "etag=" + etag + ", " + "opcRequestId=" + opcRequestId + ", " + "opcWorkRequestId=" + opcWorkRequestId + ")";
    }
}
