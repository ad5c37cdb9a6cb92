// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.DeleteProtectionPolicyResponse.
package com.oracle.bmc.recovery.responses;

/** DeleteProtectionPolicyResponse */
public class DeleteProtectionPolicyResponse {

    public DeleteProtectionPolicyResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(DeleteProtectionPolicyResponse o) {
            return this;
        }

        public DeleteProtectionPolicyResponse build() {
            DeleteProtectionPolicyResponse o = new DeleteProtectionPolicyResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "DeleteProtectionPolicyResponse(" + "" + ")";
    }
}
