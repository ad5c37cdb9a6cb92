// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.ChangeProtectedDatabaseCompartmentResponse.
package com.oracle.bmc.recovery.responses;

/** ChangeProtectedDatabaseCompartmentResponse */
public class ChangeProtectedDatabaseCompartmentResponse {

    public ChangeProtectedDatabaseCompartmentResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ChangeProtectedDatabaseCompartmentResponse o) {
            return this;
        }

        public ChangeProtectedDatabaseCompartmentResponse build() {
            ChangeProtectedDatabaseCompartmentResponse o = new ChangeProtectedDatabaseCompartmentResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectedDatabaseCompartmentResponse(" + "" + ")";
    }
}
