// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereTool.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereTool {
    private String name;
    private String description;
    private java.util.Map<String, CohereParameterDefinition> parameterDefinitions;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public java.util.Map<String, CohereParameterDefinition> getParameterDefinitions() {
        return parameterDefinitions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String name;
        private String description;
        private java.util.Map<String, CohereParameterDefinition> parameterDefinitions;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder parameterDefinitions(java.util.Map<String, CohereParameterDefinition> parameterDefinitions) {
            this.parameterDefinitions = parameterDefinitions;
            return this;
        }

        /**
         * Copies the name, description and map reference even when null, unlike the SDK, where
         * copy carries over only explicitly set fields.
         */
        public Builder copy(CohereTool o) {
            this.name = o.getName();
            this.description = o.getDescription();
            this.parameterDefinitions = o.getParameterDefinitions();
            return this;
        }

        public CohereTool build() {
            CohereTool o = new CohereTool();
            o.name = name;
            o.description = description;
            o.parameterDefinitions = parameterDefinitions;
            return o;
        }
    }
}
