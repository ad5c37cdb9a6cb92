// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.DeleteProtectionPolicyRequest.
package com.oracle.bmc.recovery.requests;

/** DeleteProtectionPolicyRequest */
public class DeleteProtectionPolicyRequest {

    public DeleteProtectionPolicyRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(DeleteProtectionPolicyRequest o) {
            return this;
        }

        public DeleteProtectionPolicyRequest build() {
            DeleteProtectionPolicyRequest o = new DeleteProtectionPolicyRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "DeleteProtectionPolicyRequest(" + "" + ")";
    }
}
