// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.GetWorkRequestRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** GetWorkRequestRequest */
public class GetWorkRequestRequest {
    private String workRequestId;

    public GetWorkRequestRequest() {
    }

    public String getWorkRequestId() {
        return workRequestId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String workRequestId;

        public Builder workRequestId(String workRequestId) {
            this.workRequestId = workRequestId;
            return this;
        }

        public Builder copy(GetWorkRequestRequest o) {
            this.workRequestId = o.workRequestId;
            return this;
        }

        /**
         * Sets no invocation callback or retry configuration, unlike the SDK builder's build.
         */
        public GetWorkRequestRequest build() {
            GetWorkRequestRequest o = new GetWorkRequestRequest();
            o.workRequestId = workRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "GetWorkRequestRequest(" + "workRequestId=" + workRequestId + ")";
    }
}
