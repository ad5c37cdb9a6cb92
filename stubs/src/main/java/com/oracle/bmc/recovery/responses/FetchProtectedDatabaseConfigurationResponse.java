// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.FetchProtectedDatabaseConfigurationResponse.
package com.oracle.bmc.recovery.responses;

/** FetchProtectedDatabaseConfigurationResponse */
public class FetchProtectedDatabaseConfigurationResponse {

    public FetchProtectedDatabaseConfigurationResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(FetchProtectedDatabaseConfigurationResponse o) {
            return this;
        }

        public FetchProtectedDatabaseConfigurationResponse build() {
            FetchProtectedDatabaseConfigurationResponse o = new FetchProtectedDatabaseConfigurationResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "FetchProtectedDatabaseConfigurationResponse(" + "" + ")";
    }
}
