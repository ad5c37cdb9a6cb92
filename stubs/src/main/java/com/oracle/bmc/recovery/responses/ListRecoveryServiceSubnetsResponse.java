// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.ListRecoveryServiceSubnetsResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** ListRecoveryServiceSubnetsResponse */
public class ListRecoveryServiceSubnetsResponse {
    /**
     * Unlike the SDK's ListRecoveryServiceSubnetsResponse, which extends BmcResponse, this stub
     * keeps no HTTP status code and no response headers, only the collection and two header
     * values.
     */
    private RecoveryServiceSubnetCollection recoveryServiceSubnetCollection;
    private String opcRequestId;
    private String opcNextPage;

    public ListRecoveryServiceSubnetsResponse() {
    }

    public RecoveryServiceSubnetCollection getRecoveryServiceSubnetCollection() {
        return recoveryServiceSubnetCollection;
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public String getOpcNextPage() {
        return opcNextPage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private RecoveryServiceSubnetCollection recoveryServiceSubnetCollection;
        private String opcRequestId;
        private String opcNextPage;

        public Builder recoveryServiceSubnetCollection(RecoveryServiceSubnetCollection recoveryServiceSubnetCollection) {
            this.recoveryServiceSubnetCollection = recoveryServiceSubnetCollection;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder opcNextPage(String opcNextPage) {
            this.opcNextPage = opcNextPage;
            return this;
        }

        public Builder copy(ListRecoveryServiceSubnetsResponse o) {
            this.recoveryServiceSubnetCollection = o.recoveryServiceSubnetCollection;
            this.opcRequestId = o.opcRequestId;
            this.opcNextPage = o.opcNextPage;
            return this;
        }

        public ListRecoveryServiceSubnetsResponse build() {
            ListRecoveryServiceSubnetsResponse o = new ListRecoveryServiceSubnetsResponse();
            o.recoveryServiceSubnetCollection = recoveryServiceSubnetCollection;
            o.opcRequestId = opcRequestId;
            o.opcNextPage = opcNextPage;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListRecoveryServiceSubnetsResponse(" + "recoveryServiceSubnetCollection=" + recoveryServiceSubnetCollection + ", " + "opcRequestId=" + opcRequestId + ", " + "opcNextPage=" + opcNextPage + ")";
    }
}
