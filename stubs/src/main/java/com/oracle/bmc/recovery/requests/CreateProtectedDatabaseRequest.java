// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.CreateProtectedDatabaseRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** CreateProtectedDatabaseRequest */
public class CreateProtectedDatabaseRequest {
    private CreateProtectedDatabaseDetails createProtectedDatabaseDetails;
    private Boolean opcDryRun;
    private String opcRetryToken;

    public CreateProtectedDatabaseRequest() {
    }

    public CreateProtectedDatabaseDetails getCreateProtectedDatabaseDetails() {
        return createProtectedDatabaseDetails;
    }

    public Boolean getOpcDryRun() {
        return opcDryRun;
    }

    public String getOpcRetryToken() {
        return opcRetryToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private CreateProtectedDatabaseDetails createProtectedDatabaseDetails;
        private Boolean opcDryRun;
        private String opcRetryToken;

        public Builder createProtectedDatabaseDetails(CreateProtectedDatabaseDetails createProtectedDatabaseDetails) {
            this.createProtectedDatabaseDetails = createProtectedDatabaseDetails;
            return this;
        }

        public Builder opcDryRun(Boolean opcDryRun) {
            this.opcDryRun = opcDryRun;
            return this;
        }

        public Builder opcRetryToken(String opcRetryToken) {
            this.opcRetryToken = opcRetryToken;
            return this;
        }

        public Builder body$(CreateProtectedDatabaseDetails body) {
            this.createProtectedDatabaseDetails = body;
            return this;
        }

        public Builder copy(CreateProtectedDatabaseRequest o) {
            this.createProtectedDatabaseDetails = o.createProtectedDatabaseDetails;
            this.opcDryRun = o.opcDryRun;
            this.opcRetryToken = o.opcRetryToken;
            return this;
        }

        public CreateProtectedDatabaseRequest build() {
            CreateProtectedDatabaseRequest o = new CreateProtectedDatabaseRequest();
            o.createProtectedDatabaseDetails = createProtectedDatabaseDetails;
            o.opcDryRun = opcDryRun;
            o.opcRetryToken = opcRetryToken;
            return o;
        }
    }

    /**
     * Prints only these three fields, without the leading super= entry that the SDK class's
     * toString adds for its superclass state.
     */
    @Override
    public String toString() {
        return "CreateProtectedDatabaseRequest(" + "createProtectedDatabaseDetails=" + createProtectedDatabaseDetails + ", " + "opcDryRun=" + opcDryRun + ", " + "opcRetryToken=" + opcRetryToken + ")";
    }
}
