// Stand-in for the maker's cloud SDK type com.oracle.bmc.core.responses.GetSubnetResponse.
package com.oracle.bmc.core.responses;

/** GetSubnetResponse */
public class GetSubnetResponse {

    public GetSubnetResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetSubnetResponse o) {
            return this;
        }

        public GetSubnetResponse build() {
            GetSubnetResponse o = new GetSubnetResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetSubnetResponse(" + "" + ")";
    }
}
