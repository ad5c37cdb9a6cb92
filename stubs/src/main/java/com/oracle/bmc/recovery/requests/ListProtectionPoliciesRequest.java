// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ListProtectionPoliciesRequest.
package com.oracle.bmc.recovery.requests;

/** ListProtectionPoliciesRequest */
public class ListProtectionPoliciesRequest {

    public ListProtectionPoliciesRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(ListProtectionPoliciesRequest o) {
            return this;
        }

        public ListProtectionPoliciesRequest build() {
            ListProtectionPoliciesRequest o = new ListProtectionPoliciesRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListProtectionPoliciesRequest(" + "" + ")";
    }
}
