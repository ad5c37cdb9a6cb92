// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.ListProtectionPoliciesResponse.
package com.oracle.bmc.recovery.responses;

/** ListProtectionPoliciesResponse */
public class ListProtectionPoliciesResponse {

    public ListProtectionPoliciesResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListProtectionPoliciesResponse o) {
            return this;
        }

        public ListProtectionPoliciesResponse build() {
            ListProtectionPoliciesResponse o = new ListProtectionPoliciesResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListProtectionPoliciesResponse(" + "" + ")";
    }
}
