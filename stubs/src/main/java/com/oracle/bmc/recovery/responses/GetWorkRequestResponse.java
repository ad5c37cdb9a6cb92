// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.GetWorkRequestResponse.
package com.oracle.bmc.recovery.responses;

/** GetWorkRequestResponse */
public class GetWorkRequestResponse {

    public GetWorkRequestResponse() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetWorkRequestResponse o) {
            return this;
        }

        public GetWorkRequestResponse build() {
            GetWorkRequestResponse o = new GetWorkRequestResponse();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetWorkRequestResponse(" + "" + ")";
    }
}
