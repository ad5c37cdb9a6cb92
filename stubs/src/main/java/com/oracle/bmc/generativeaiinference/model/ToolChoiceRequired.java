// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.ToolChoiceRequired.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class ToolChoiceRequired extends ToolChoice {
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        public Builder copy(ToolChoiceRequired o) {
            return this;
        }

        public ToolChoiceRequired build() {
            return new ToolChoiceRequired();
        }
    }
}
