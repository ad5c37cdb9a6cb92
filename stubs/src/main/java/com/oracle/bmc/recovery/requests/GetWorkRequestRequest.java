// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.GetWorkRequestRequest.
package com.oracle.bmc.recovery.requests;

/** GetWorkRequestRequest */
public class GetWorkRequestRequest {

    public GetWorkRequestRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(GetWorkRequestRequest o) {
            return this;
        }

        public GetWorkRequestRequest build() {
            GetWorkRequestRequest o = new GetWorkRequestRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetWorkRequestRequest(" + "" + ")";
    }
}
