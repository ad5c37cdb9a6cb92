// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.CancelProtectedDatabaseDeletionRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** CancelProtectedDatabaseDeletionRequest */
public class CancelProtectedDatabaseDeletionRequest {
    private String protectedDatabaseId;
    private String ifMatch;
    private String opcRequestId;

    public CancelProtectedDatabaseDeletionRequest() {
    }

    public String getProtectedDatabaseId() {
        return protectedDatabaseId;
    }

    public String getIfMatch() {
        return ifMatch;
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
        private String protectedDatabaseId;
        private String ifMatch;
        private String opcRequestId;

        public Builder protectedDatabaseId(String protectedDatabaseId) {
            this.protectedDatabaseId = protectedDatabaseId;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        /**
         * Copies the three fields only; the SDK request extends BmcRequest, and its builder's copy
         * also takes over the source's invocation callback and retry configuration.
         */
        public Builder copy(CancelProtectedDatabaseDeletionRequest o) {
            this.protectedDatabaseId = o.protectedDatabaseId;
            this.ifMatch = o.ifMatch;
            this.opcRequestId = o.opcRequestId;
            return this;
        }

        public CancelProtectedDatabaseDeletionRequest build() {
            CancelProtectedDatabaseDeletionRequest o = new CancelProtectedDatabaseDeletionRequest();
            o.protectedDatabaseId = protectedDatabaseId;
            o.ifMatch = ifMatch;
            o.opcRequestId = opcRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "CancelProtectedDatabaseDeletionRequest(" + "protectedDatabaseId=" + protectedDatabaseId + ", " + "ifMatch=" + ifMatch + ", " + "opcRequestId=" + opcRequestId + ")";
    }
}
