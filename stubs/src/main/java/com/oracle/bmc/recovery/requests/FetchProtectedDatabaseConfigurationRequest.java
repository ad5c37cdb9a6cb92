// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.FetchProtectedDatabaseConfigurationRequest.
package com.oracle.bmc.recovery.requests;

/** FetchProtectedDatabaseConfigurationRequest */
public class FetchProtectedDatabaseConfigurationRequest {

    public FetchProtectedDatabaseConfigurationRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(FetchProtectedDatabaseConfigurationRequest o) {
            return this;
        }

        public FetchProtectedDatabaseConfigurationRequest build() {
            FetchProtectedDatabaseConfigurationRequest o = new FetchProtectedDatabaseConfigurationRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "FetchProtectedDatabaseConfigurationRequest(" + "" + ")";
    }
}
