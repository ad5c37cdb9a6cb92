// Stand-in for the maker's cloud SDK type com.oracle.bmc.core.requests.GetSubnetRequest.
package com.oracle.bmc.core.requests;

/** GetSubnetRequest */
public class GetSubnetRequest {
    /**
     * The only field in this stub; the SDK request also carries a retry configuration and an
     * invocation callback.
     */
    private String subnetId;

    public GetSubnetRequest() {
    }

    public String getSubnetId() {
        return subnetId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String subnetId;

        public Builder subnetId(String subnetId) {
            this.subnetId = subnetId;
            return this;
        }

        public Builder copy(GetSubnetRequest o) {
            this.subnetId = o.subnetId;
            return this;
        }

        public GetSubnetRequest build() {
            GetSubnetRequest o = new GetSubnetRequest();
            o.subnetId = subnetId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetSubnetRequest(" + "subnetId=" + subnetId + ")";
    }
}
