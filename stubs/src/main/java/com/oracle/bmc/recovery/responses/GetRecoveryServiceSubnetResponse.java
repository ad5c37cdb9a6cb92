// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.GetRecoveryServiceSubnetResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** GetRecoveryServiceSubnetResponse */
public class GetRecoveryServiceSubnetResponse {
    /**
     * Unlike the SDK's GetRecoveryServiceSubnetResponse, which extends BmcResponse, this stub
     * keeps no HTTP status code and no response headers, only the body and two header values.
     */
    private RecoveryServiceSubnet recoveryServiceSubnet;
    private String etag;
    private String opcRequestId;

    public GetRecoveryServiceSubnetResponse() {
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

        public Builder copy(GetRecoveryServiceSubnetResponse o) {
            this.recoveryServiceSubnet = o.recoveryServiceSubnet;
            this.etag = o.etag;
            this.opcRequestId = o.opcRequestId;
            return this;
        }

        public GetRecoveryServiceSubnetResponse build() {
            GetRecoveryServiceSubnetResponse o = new GetRecoveryServiceSubnetResponse();
            o.recoveryServiceSubnet = recoveryServiceSubnet;
            o.etag = etag;
            o.opcRequestId = opcRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetRecoveryServiceSubnetResponse(" + "recoveryServiceSubnet=" + recoveryServiceSubnet + ", " + "etag=" + etag + ", " + "opcRequestId=" + opcRequestId + ")";
    }
}
