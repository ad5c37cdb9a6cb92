// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.ListProtectionPoliciesResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;

/** ListProtectionPoliciesResponse */
public class ListProtectionPoliciesResponse {
    /**
     * Unlike the SDK's ListProtectionPoliciesResponse, which extends BmcResponse, this stub keeps
     * no HTTP status code and no response headers, only the collection and two header values.
     */
    private ProtectionPolicyCollection protectionPolicyCollection;
    private String opcRequestId;
    private String opcNextPage;

    public ListProtectionPoliciesResponse() {
    }

    public ProtectionPolicyCollection getProtectionPolicyCollection() {
        return protectionPolicyCollection;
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
        private ProtectionPolicyCollection protectionPolicyCollection;
        private String opcRequestId;
        private String opcNextPage;

        public Builder protectionPolicyCollection(ProtectionPolicyCollection protectionPolicyCollection) {
            this.protectionPolicyCollection = protectionPolicyCollection;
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

        public Builder copy(ListProtectionPoliciesResponse o) {
            this.protectionPolicyCollection = o.protectionPolicyCollection;
            this.opcRequestId = o.opcRequestId;
            this.opcNextPage = o.opcNextPage;
            return this;
        }

        public ListProtectionPoliciesResponse build() {
            ListProtectionPoliciesResponse o = new ListProtectionPoliciesResponse();
            o.protectionPolicyCollection = protectionPolicyCollection;
            o.opcRequestId = opcRequestId;
            o.opcNextPage = opcNextPage;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListProtectionPoliciesResponse(" + "protectionPolicyCollection=" + protectionPolicyCollection + ", " + "opcRequestId=" + opcRequestId + ", " + "opcNextPage=" + opcNextPage + ")";
    }
}
