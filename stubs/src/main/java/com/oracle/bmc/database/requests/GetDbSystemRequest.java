// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.requests.GetDbSystemRequest.
package com.oracle.bmc.database.requests;

/** GetDbSystemRequest */
public class GetDbSystemRequest {

    public GetDbSystemRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetDbSystemRequest o) {
            return this;
        }

        public GetDbSystemRequest build() {
            GetDbSystemRequest o = new GetDbSystemRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetDbSystemRequest(" + "" + ")";
    }
}
