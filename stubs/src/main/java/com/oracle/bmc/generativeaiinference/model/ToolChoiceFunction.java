// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.ToolChoiceFunction.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class ToolChoiceFunction extends ToolChoice {
    private String name;

    public String getName() {
        return name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String name;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder copy(ToolChoiceFunction o) {
            this.name = o.getName();
            return this;
        }

        public ToolChoiceFunction build() {
            ToolChoiceFunction o = new ToolChoiceFunction();
            o.name = name;
            return o;
        }
    }
}
