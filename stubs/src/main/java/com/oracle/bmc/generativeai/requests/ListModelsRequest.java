// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeai.requests.ListModelsRequest.
package com.oracle.bmc.generativeai.requests;

public final class ListModelsRequest {
    private final String compartmentId;

    private ListModelsRequest(String compartmentId) {
        this.compartmentId = compartmentId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public static class Builder {
        private String compartmentId;

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public ListModelsRequest build() {
            return new ListModelsRequest(compartmentId);
        }
    }
}
