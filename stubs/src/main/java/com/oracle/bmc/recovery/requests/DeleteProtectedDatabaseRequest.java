// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.DeleteProtectedDatabaseRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** DeleteProtectedDatabaseRequest */
public class DeleteProtectedDatabaseRequest {
    private String protectedDatabaseId;
    private DeletionSchedule deletionSchedule;
    private String ifMatch;

    public DeleteProtectedDatabaseRequest() {
    }

    public String getProtectedDatabaseId() {
        return protectedDatabaseId;
    }

    public DeletionSchedule getDeletionSchedule() {
        return deletionSchedule;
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
        private DeletionSchedule deletionSchedule;
        private String ifMatch;

        public Builder protectedDatabaseId(String protectedDatabaseId) {
            this.protectedDatabaseId = protectedDatabaseId;
            return this;
        }

        public Builder deletionSchedule(DeletionSchedule deletionSchedule) {
            this.deletionSchedule = deletionSchedule;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        public Builder copy(DeleteProtectedDatabaseRequest o) {
            this.protectedDatabaseId = o.protectedDatabaseId;
            this.deletionSchedule = o.deletionSchedule;
            this.ifMatch = o.ifMatch;
            return this;
        }

        /**
         * This stub defines no equals or hashCode, so two requests built from the same values are
         * not equal, unlike the SDK class, which compares their fields.
         */
        public DeleteProtectedDatabaseRequest build() {
            DeleteProtectedDatabaseRequest o = new DeleteProtectedDatabaseRequest();
            o.protectedDatabaseId = protectedDatabaseId;
            o.deletionSchedule = deletionSchedule;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    @Override
    public String toString() {
        return "DeleteProtectedDatabaseRequest(" + "protectedDatabaseId=" + protectedDatabaseId + ", " + "deletionSchedule=" + deletionSchedule + ", " + "ifMatch=" + ifMatch + ")";
    }
}
