// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.GetProtectedDatabaseRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** GetProtectedDatabaseRequest */
public class GetProtectedDatabaseRequest {
    private String protectedDatabaseId;

    public GetProtectedDatabaseRequest() {
    }

    public String getProtectedDatabaseId() {
        return protectedDatabaseId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String protectedDatabaseId;

        public Builder protectedDatabaseId(String protectedDatabaseId) {
            this.protectedDatabaseId = protectedDatabaseId;
            return this;
        }

        public Builder copy(GetProtectedDatabaseRequest o) {
            this.protectedDatabaseId = o.protectedDatabaseId;
            return this;
        }

        /**
         * No equals or hashCode is defined, so requests with equal ids compare by identity, unlike
         * the SDK class.
         */
        public GetProtectedDatabaseRequest build() {
            GetProtectedDatabaseRequest o = new GetProtectedDatabaseRequest();
            o.protectedDatabaseId = protectedDatabaseId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetProtectedDatabaseRequest(" + "protectedDatabaseId=" + protectedDatabaseId + ")";
    }
}
