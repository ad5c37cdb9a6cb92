// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.WorkRequest.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** WorkRequest */
public class WorkRequest extends ExplicitlySetBmcModel {

    public WorkRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(WorkRequest o) {
            return this;
        }

        public WorkRequest build() {
            WorkRequest o = new WorkRequest();
            return o;
        }
    }

    @Override
    public String toString() {
        return "WorkRequest(" + "" + ")";
    }
}
