// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.responses.GetDbSystemResponse.
package com.oracle.bmc.database.responses;

/** GetDbSystemResponse */
public class GetDbSystemResponse {

    public GetDbSystemResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetDbSystemResponse o) {
            return this;
        }

        public GetDbSystemResponse build() {
            GetDbSystemResponse o = new GetDbSystemResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetDbSystemResponse(" + "" + ")";
    }
}
