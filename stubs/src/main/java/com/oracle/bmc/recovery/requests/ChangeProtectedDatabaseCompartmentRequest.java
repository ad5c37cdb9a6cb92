// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ChangeProtectedDatabaseCompartmentRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** ChangeProtectedDatabaseCompartmentRequest */
public class ChangeProtectedDatabaseCompartmentRequest {
    private String protectedDatabaseId;
    private ChangeProtectedDatabaseCompartmentDetails changeProtectedDatabaseCompartmentDetails;
    private String ifMatch;

    public ChangeProtectedDatabaseCompartmentRequest() {
    }

    public String getProtectedDatabaseId() {
        return protectedDatabaseId;
    }

    public ChangeProtectedDatabaseCompartmentDetails getChangeProtectedDatabaseCompartmentDetails() {
        return changeProtectedDatabaseCompartmentDetails;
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
        private ChangeProtectedDatabaseCompartmentDetails changeProtectedDatabaseCompartmentDetails;
        private String ifMatch;

        public Builder protectedDatabaseId(String protectedDatabaseId) {
            this.protectedDatabaseId = protectedDatabaseId;
            return this;
        }

        public Builder changeProtectedDatabaseCompartmentDetails(ChangeProtectedDatabaseCompartmentDetails changeProtectedDatabaseCompartmentDetails) {
            this.changeProtectedDatabaseCompartmentDetails = changeProtectedDatabaseCompartmentDetails;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        /**
         * Writes the same field as changeProtectedDatabaseCompartmentDetails, so whichever of the
         * two is called last wins; unlike the SDK request, this stub offers no getBody$ to read it
         * back.
         */
        public Builder body$(ChangeProtectedDatabaseCompartmentDetails body) {
            this.changeProtectedDatabaseCompartmentDetails = body;
            return this;
        }

        public Builder copy(ChangeProtectedDatabaseCompartmentRequest o) {
            this.protectedDatabaseId = o.protectedDatabaseId;
            this.changeProtectedDatabaseCompartmentDetails = o.changeProtectedDatabaseCompartmentDetails;
            this.ifMatch = o.ifMatch;
            return this;
        }

        /**
         * Builds a plain object; the SDK request extends BmcRequest, and its build() also applies
         * the builder's invocation callback and retry configuration.
         */
        public ChangeProtectedDatabaseCompartmentRequest build() {
            ChangeProtectedDatabaseCompartmentRequest o = new ChangeProtectedDatabaseCompartmentRequest();
            o.protectedDatabaseId = protectedDatabaseId;
            o.changeProtectedDatabaseCompartmentDetails = changeProtectedDatabaseCompartmentDetails;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectedDatabaseCompartmentRequest(" + "protectedDatabaseId=" + protectedDatabaseId + ", " + "changeProtectedDatabaseCompartmentDetails=" + changeProtectedDatabaseCompartmentDetails + ", " + "ifMatch=" + ifMatch + ")";
    }
}
