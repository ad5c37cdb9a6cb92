// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.UpdateProtectedDatabaseRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** UpdateProtectedDatabaseRequest */
public class UpdateProtectedDatabaseRequest {
    private String protectedDatabaseId;
    private UpdateProtectedDatabaseDetails updateProtectedDatabaseDetails;
    private String ifMatch;

    public UpdateProtectedDatabaseRequest() {
    }

    public String getProtectedDatabaseId() {
        return protectedDatabaseId;
    }

    public UpdateProtectedDatabaseDetails getUpdateProtectedDatabaseDetails() {
        return updateProtectedDatabaseDetails;
    }

    public String getIfMatch() {
        return ifMatch;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String protectedDatabaseId;
        private UpdateProtectedDatabaseDetails updateProtectedDatabaseDetails;
        private String ifMatch;

        public Builder protectedDatabaseId(String protectedDatabaseId) {
            this.protectedDatabaseId = protectedDatabaseId;
            return this;
        }

        public Builder updateProtectedDatabaseDetails(UpdateProtectedDatabaseDetails updateProtectedDatabaseDetails) {
            this.updateProtectedDatabaseDetails = updateProtectedDatabaseDetails;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        public Builder body$(UpdateProtectedDatabaseDetails body) {
            this.updateProtectedDatabaseDetails = body;
            return this;
        }

        /**
         * Copies only these three fields, while the SDK builder's copy also carries over the
         * invocation callback and retry configuration, which this stub does not have.
         */
        public Builder copy(UpdateProtectedDatabaseRequest o) {
            this.protectedDatabaseId = o.protectedDatabaseId;
            this.updateProtectedDatabaseDetails = o.updateProtectedDatabaseDetails;
            this.ifMatch = o.ifMatch;
            return this;
        }

        public UpdateProtectedDatabaseRequest build() {
            UpdateProtectedDatabaseRequest o = new UpdateProtectedDatabaseRequest();
            o.protectedDatabaseId = protectedDatabaseId;
            o.updateProtectedDatabaseDetails = updateProtectedDatabaseDetails;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    @Override
    public String toString() {
        return "UpdateProtectedDatabaseRequest(" + "protectedDatabaseId=" + protectedDatabaseId + ", " + "updateProtectedDatabaseDetails=" + updateProtectedDatabaseDetails + ", " + "ifMatch=" + ifMatch + ")";
    }
}
