// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereParameterDefinition.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereParameterDefinition {
    private String description;
    private String type;
    private Boolean isRequired;

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public Boolean getIsRequired() {
        return isRequired;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String description;
        private String type;
        private Boolean isRequired;

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder isRequired(Boolean isRequired) {
            this.isRequired = isRequired;
            return this;
        }

        /**
         * All three fields are copied, nulls too, unlike the SDK's copy, which skips fields the
         * source never had explicitly set.
         */
        public Builder copy(CohereParameterDefinition o) {
            this.description = o.getDescription();
            this.type = o.getType();
            this.isRequired = o.getIsRequired();
            return this;
        }

        public CohereParameterDefinition build() {
            CohereParameterDefinition o = new CohereParameterDefinition();
            o.description = description;
            o.type = type;
            o.isRequired = isRequired;
            return o;
        }
    }
}
