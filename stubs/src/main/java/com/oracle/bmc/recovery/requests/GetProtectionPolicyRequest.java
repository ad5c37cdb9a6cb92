// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.GetProtectionPolicyRequest.
package com.oracle.bmc.recovery.requests;

/** GetProtectionPolicyRequest */
public class GetProtectionPolicyRequest {

    public GetProtectionPolicyRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetProtectionPolicyRequest o) {
            return this;
        }

        public GetProtectionPolicyRequest build() {
            GetProtectionPolicyRequest o = new GetProtectionPolicyRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetProtectionPolicyRequest(" + "" + ")";
    }
}
