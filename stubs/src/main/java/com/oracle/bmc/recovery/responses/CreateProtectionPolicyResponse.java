// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.CreateProtectionPolicyResponse.
package com.oracle.bmc.recovery.responses;

/** CreateProtectionPolicyResponse */
public class CreateProtectionPolicyResponse {

    public CreateProtectionPolicyResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(CreateProtectionPolicyResponse o) {
            return this;
        }

        public CreateProtectionPolicyResponse build() {
            CreateProtectionPolicyResponse o = new CreateProtectionPolicyResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateProtectionPolicyResponse(" + "" + ")";
    }
}
