// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.CancelProtectedDatabaseDeletionResponse.
package com.oracle.bmc.recovery.responses;

/** CancelProtectedDatabaseDeletionResponse */
public class CancelProtectedDatabaseDeletionResponse {

    public CancelProtectedDatabaseDeletionResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CancelProtectedDatabaseDeletionResponse o) {
            return this;
        }

        public CancelProtectedDatabaseDeletionResponse build() {
            CancelProtectedDatabaseDeletionResponse o = new CancelProtectedDatabaseDeletionResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CancelProtectedDatabaseDeletionResponse(" + "" + ")";
    }
}
