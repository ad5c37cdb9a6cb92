// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.CreateProtectionPolicyRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** CreateProtectionPolicyRequest */
public class CreateProtectionPolicyRequest {
    private CreateProtectionPolicyDetails createProtectionPolicyDetails;
    private String opcRetryToken;

    public CreateProtectionPolicyRequest() {
    }

    public CreateProtectionPolicyDetails getCreateProtectionPolicyDetails() {
        return createProtectionPolicyDetails;
    }

    public String getOpcRetryToken() {
        return opcRetryToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private CreateProtectionPolicyDetails createProtectionPolicyDetails;
        private String opcRetryToken;

        public Builder createProtectionPolicyDetails(CreateProtectionPolicyDetails createProtectionPolicyDetails) {
            this.createProtectionPolicyDetails = createProtectionPolicyDetails;
            return this;
        }

        public Builder opcRetryToken(String opcRetryToken) {
            this.opcRetryToken = opcRetryToken;
            return this;
        }

        public Builder body$(CreateProtectionPolicyDetails body) {
            this.createProtectionPolicyDetails = body;
            return this;
        }

        /**
         * Unlike the SDK builder's copy, this one carries over no invocation callback or retry
         * configuration, because this stub has neither.
         */
        public Builder copy(CreateProtectionPolicyRequest o) {
            this.createProtectionPolicyDetails = o.createProtectionPolicyDetails;
            this.opcRetryToken = o.opcRetryToken;
            return this;
        }

        public CreateProtectionPolicyRequest build() {
            CreateProtectionPolicyRequest o = new CreateProtectionPolicyRequest();
            o.createProtectionPolicyDetails = createProtectionPolicyDetails;
            o.opcRetryToken = opcRetryToken;
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateProtectionPolicyRequest(" + "createProtectionPolicyDetails=" + createProtectionPolicyDetails + ", " + "opcRetryToken=" + opcRetryToken + ")";
    }
}
