// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ChangeProtectedDatabaseCompartmentRequest.
package com.oracle.bmc.recovery.requests;

/** ChangeProtectedDatabaseCompartmentRequest */
public class ChangeProtectedDatabaseCompartmentRequest {

    public ChangeProtectedDatabaseCompartmentRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ChangeProtectedDatabaseCompartmentRequest o) {
            return this;
        }

        public ChangeProtectedDatabaseCompartmentRequest build() {
            ChangeProtectedDatabaseCompartmentRequest o = new ChangeProtectedDatabaseCompartmentRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ChangeProtectedDatabaseCompartmentRequest(" + "" + ")";
    }
}
