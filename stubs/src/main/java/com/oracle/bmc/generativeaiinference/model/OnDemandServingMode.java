// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeaiinference.model.OnDemandServingMode.
package com.oracle.bmc.generativeaiinference.model;

public final class OnDemandServingMode extends ServingMode {
    private final String modelId;

    private OnDemandServingMode(String modelId) {
        this.modelId = modelId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getModelId() {
        return modelId;
    }

    @Override
    public ServingType getServingType() {
        return ServingType.OnDemand;
    }

    @Override
    public String target() {
        return modelId;
    }

    public static class Builder {
        private String modelId;

        public Builder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        /**
         * Lacking equals and hashCode, these compare by identity; the SDK model compares field
         * values.
         */
        public OnDemandServingMode build() {
            return new OnDemandServingMode(modelId);
        }
    }
}
