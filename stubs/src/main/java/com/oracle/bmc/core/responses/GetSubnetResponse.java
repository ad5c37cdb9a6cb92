// Stand-in for the maker's cloud SDK type com.oracle.bmc.core.responses.GetSubnetResponse.
package com.oracle.bmc.core.responses;

import com.oracle.bmc.core.model.Subnet;

/** GetSubnetResponse */
public class GetSubnetResponse {
    private Subnet subnet;
    /**
     * Stays null from the stub client; the SDK takes it from the opc-request-id header and also
     * keeps an etag.
     */
    private String opcRequestId;

    public GetSubnetResponse() {
    }

    public Subnet getSubnet() {
        return subnet;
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
        private Subnet subnet;
        private String opcRequestId;

        public Builder subnet(Subnet subnet) {
            this.subnet = subnet;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder copy(GetSubnetResponse o) {
            this.subnet = o.subnet;
            this.opcRequestId = o.opcRequestId;
            return this;
        }

        public GetSubnetResponse build() {
            GetSubnetResponse o = new GetSubnetResponse();
            o.subnet = subnet;
            o.opcRequestId = opcRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetSubnetResponse(" + "subnet=" + subnet + ", " + "opcRequestId=" + opcRequestId + ")";
    }
}
