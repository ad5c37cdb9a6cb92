// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeaiinference.model.DedicatedServingMode.
package com.oracle.bmc.generativeaiinference.model;

public final class DedicatedServingMode extends ServingMode {
    private final String endpointId;

    private DedicatedServingMode(String endpointId) {
        this.endpointId = endpointId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getEndpointId() {
        return endpointId;
    }

    @Override
    public ServingType getServingType() {
        return ServingType.Dedicated;
    }

    @Override
    public String target() {
        return endpointId;
    }

    public static class Builder {
        private String endpointId;

        public Builder endpointId(String endpointId) {
            this.endpointId = endpointId;
            return this;
        }

        /**
         * Lacking equals and hashCode, these compare by identity; the SDK model compares field
         * values.
         */
        public DedicatedServingMode build() {
            return new DedicatedServingMode(endpointId);
        }
    }
}
