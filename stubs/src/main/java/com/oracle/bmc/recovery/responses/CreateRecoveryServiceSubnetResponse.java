// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.CreateRecoveryServiceSubnetResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** CreateRecoveryServiceSubnetResponse */
public class CreateRecoveryServiceSubnetResponse {
    private RecoveryServiceSubnet recoveryServiceSubnet;
    private String etag;
    private String opcRequestId;
    private String opcWorkRequestId;

    public CreateRecoveryServiceSubnetResponse() {
    }

    public RecoveryServiceSubnet getRecoveryServiceSubnet() {
        return recoveryServiceSubnet;
    }

    public String getEtag() {
        return etag;
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public String getOpcWorkRequestId() {
        return opcWorkRequestId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private RecoveryServiceSubnet recoveryServiceSubnet;
        private String etag;
        private String opcRequestId;
        private String opcWorkRequestId;

        public Builder recoveryServiceSubnet(RecoveryServiceSubnet recoveryServiceSubnet) {
            this.recoveryServiceSubnet = recoveryServiceSubnet;
            return this;
        }

        public Builder etag(String etag) {
            this.etag = etag;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder opcWorkRequestId(String opcWorkRequestId) {
            this.opcWorkRequestId = opcWorkRequestId;
            return this;
        }

        public Builder copy(CreateRecoveryServiceSubnetResponse o) {
            this.recoveryServiceSubnet = o.recoveryServiceSubnet;
            this.etag = o.etag;
            this.opcRequestId = o.opcRequestId;
            this.opcWorkRequestId = o.opcWorkRequestId;
            return this;
        }

        /**
         * Sets only these four fields, while the SDK response also carries the HTTP status code
         * and response headers, which this stub has no way to set.
         */
        public CreateRecoveryServiceSubnetResponse build() {
            CreateRecoveryServiceSubnetResponse o = new CreateRecoveryServiceSubnetResponse();
            o.recoveryServiceSubnet = recoveryServiceSubnet;
            o.etag = etag;
            o.opcRequestId = opcRequestId;
            o.opcWorkRequestId = opcWorkRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "CreateRecoveryServiceSubnetResponse(" + "recoveryServiceSubnet=" + recoveryServiceSubnet + ", " + "etag=" + etag + ", " + "opcRequestId=" + opcRequestId + ", " + "opcWorkRequestId=" + opcWorkRequestId + ")";
    }
}
