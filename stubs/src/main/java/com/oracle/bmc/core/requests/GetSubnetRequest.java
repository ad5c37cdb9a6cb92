// Stand-in for the maker's cloud SDK type com.oracle.bmc.core.requests.GetSubnetRequest.
package com.oracle.bmc.core.requests;

/** GetSubnetRequest */
public class GetSubnetRequest {

    public GetSubnetRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetSubnetRequest o) {
            return this;
        }

        public GetSubnetRequest build() {
            GetSubnetRequest o = new GetSubnetRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetSubnetRequest(" + "" + ")";
    }
}
