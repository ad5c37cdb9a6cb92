// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.GetProtectionPolicyResponse.
package com.oracle.bmc.recovery.responses;

/** GetProtectionPolicyResponse */
public class GetProtectionPolicyResponse {

    public GetProtectionPolicyResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetProtectionPolicyResponse o) {
            return this;
        }

        public GetProtectionPolicyResponse build() {
            GetProtectionPolicyResponse o = new GetProtectionPolicyResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetProtectionPolicyResponse(" + "" + ")";
    }
}
