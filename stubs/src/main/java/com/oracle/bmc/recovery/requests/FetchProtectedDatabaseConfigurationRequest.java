// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.FetchProtectedDatabaseConfigurationRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** FetchProtectedDatabaseConfigurationRequest */
public class FetchProtectedDatabaseConfigurationRequest {
    private String protectedDatabaseId;
    private FetchProtectedDatabaseConfigurationDetails fetchProtectedDatabaseConfigurationDetails;
    private String ifMatch;

    public FetchProtectedDatabaseConfigurationRequest() {
    }

    public String getProtectedDatabaseId() {
        return protectedDatabaseId;
    }

    public FetchProtectedDatabaseConfigurationDetails getFetchProtectedDatabaseConfigurationDetails() {
        return fetchProtectedDatabaseConfigurationDetails;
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
        private FetchProtectedDatabaseConfigurationDetails fetchProtectedDatabaseConfigurationDetails;
        private String ifMatch;

        public Builder protectedDatabaseId(String protectedDatabaseId) {
            this.protectedDatabaseId = protectedDatabaseId;
            return this;
        }

        public Builder fetchProtectedDatabaseConfigurationDetails(FetchProtectedDatabaseConfigurationDetails fetchProtectedDatabaseConfigurationDetails) {
            this.fetchProtectedDatabaseConfigurationDetails = fetchProtectedDatabaseConfigurationDetails;
            return this;
        }

        public Builder ifMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        /**
         * This stub has no getBody$ to read this back, unlike the SDK class, whose getBody$
         * returns the configuration details set here.
         */
        public Builder body$(FetchProtectedDatabaseConfigurationDetails body) {
            this.fetchProtectedDatabaseConfigurationDetails = body;
            return this;
        }

        public Builder copy(FetchProtectedDatabaseConfigurationRequest o) {
            this.protectedDatabaseId = o.protectedDatabaseId;
            this.fetchProtectedDatabaseConfigurationDetails = o.fetchProtectedDatabaseConfigurationDetails;
            this.ifMatch = o.ifMatch;
            return this;
        }

        public FetchProtectedDatabaseConfigurationRequest build() {
            FetchProtectedDatabaseConfigurationRequest o = new FetchProtectedDatabaseConfigurationRequest();
            o.protectedDatabaseId = protectedDatabaseId;
            o.fetchProtectedDatabaseConfigurationDetails = fetchProtectedDatabaseConfigurationDetails;
            o.ifMatch = ifMatch;
            return o;
        }
    }

    @Override
    public String toString() {
        return "FetchProtectedDatabaseConfigurationRequest(" + "protectedDatabaseId=" + protectedDatabaseId + ", " + "fetchProtectedDatabaseConfigurationDetails=" + fetchProtectedDatabaseConfigurationDetails + ", " + "ifMatch=" + ifMatch + ")";
    }
}
