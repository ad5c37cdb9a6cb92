// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.CreateProtectionPolicyRequest.
package com.oracle.bmc.recovery.requests;

/** CreateProtectionPolicyRequest */
public class CreateProtectionPolicyRequest {

    public CreateProtectionPolicyRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CreateProtectionPolicyRequest o) {
            return this;
        }

        public CreateProtectionPolicyRequest build() {
            CreateProtectionPolicyRequest o = new CreateProtectionPolicyRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateProtectionPolicyRequest(" + "" + ")";
    }
}
