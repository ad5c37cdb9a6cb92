// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.CancelProtectedDatabaseDeletionRequest.
package com.oracle.bmc.recovery.requests;

/** CancelProtectedDatabaseDeletionRequest */
public class CancelProtectedDatabaseDeletionRequest {

    public CancelProtectedDatabaseDeletionRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CancelProtectedDatabaseDeletionRequest o) {
            return this;
        }

        public CancelProtectedDatabaseDeletionRequest build() {
            CancelProtectedDatabaseDeletionRequest o = new CancelProtectedDatabaseDeletionRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CancelProtectedDatabaseDeletionRequest(" + "" + ")";
    }
}
