// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.CreateRecoveryServiceSubnetRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** CreateRecoveryServiceSubnetRequest */
public class CreateRecoveryServiceSubnetRequest {
    private CreateRecoveryServiceSubnetDetails createRecoveryServiceSubnetDetails;
    private String opcRetryToken;

    public CreateRecoveryServiceSubnetRequest() {
    }

    public CreateRecoveryServiceSubnetDetails getCreateRecoveryServiceSubnetDetails() {
        return createRecoveryServiceSubnetDetails;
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
        private CreateRecoveryServiceSubnetDetails createRecoveryServiceSubnetDetails;
        private String opcRetryToken;

        public Builder createRecoveryServiceSubnetDetails(CreateRecoveryServiceSubnetDetails createRecoveryServiceSubnetDetails) {
            this.createRecoveryServiceSubnetDetails = createRecoveryServiceSubnetDetails;
            return this;
        }

        public Builder opcRetryToken(String opcRetryToken) {
            this.opcRetryToken = opcRetryToken;
            return this;
        }

        public Builder body$(CreateRecoveryServiceSubnetDetails body) {
            this.createRecoveryServiceSubnetDetails = body;
            return this;
        }

        public Builder copy(CreateRecoveryServiceSubnetRequest o) {
            this.createRecoveryServiceSubnetDetails = o.createRecoveryServiceSubnetDetails;
            this.opcRetryToken = o.opcRetryToken;
            return this;
        }

        public CreateRecoveryServiceSubnetRequest build() {
            CreateRecoveryServiceSubnetRequest o = new CreateRecoveryServiceSubnetRequest();
            o.createRecoveryServiceSubnetDetails = createRecoveryServiceSubnetDetails;
            o.opcRetryToken = opcRetryToken;
            return o;
        }
    }

    /**
     * The SDK class's toString also prints superclass state after a super= entry, but this one
     * lists only its own two fields.
     */
    @Override
    public String toString() {
        return "CreateRecoveryServiceSubnetRequest(" + "createRecoveryServiceSubnetDetails=" + createRecoveryServiceSubnetDetails + ", " + "opcRetryToken=" + opcRetryToken + ")";
    }
}
