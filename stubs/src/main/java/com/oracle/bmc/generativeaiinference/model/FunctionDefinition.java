// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.FunctionDefinition.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class FunctionDefinition extends ToolDefinition {
    private String name;
    private String description;
    private Object parameters;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Object getParameters() {
        return parameters;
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
        private Object parameters;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder parameters(Object parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Overwrites this builder with every source field, even null ones; the SDK builder skips
         * fields the source never explicitly set.
         */
        public Builder copy(FunctionDefinition o) {
            this.name = o.getName();
            this.description = o.getDescription();
            this.parameters = o.getParameters();
            return this;
        }

        public FunctionDefinition build() {
            FunctionDefinition o = new FunctionDefinition();
            o.name = name;
            o.description = description;
            o.parameters = parameters;
            return o;
        }
    }
}
