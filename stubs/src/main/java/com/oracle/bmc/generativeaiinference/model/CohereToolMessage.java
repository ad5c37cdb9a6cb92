// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereToolMessage.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereToolMessage extends CohereMessage {
    private java.util.List<CohereToolResult> toolResults;

    public java.util.List<CohereToolResult> getToolResults() {
        return toolResults;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private java.util.List<CohereToolResult> toolResults;

        public Builder toolResults(java.util.List<CohereToolResult> toolResults) {
            this.toolResults = toolResults;
            return this;
        }

        public Builder copy(CohereToolMessage o) {
            this.toolResults = o.getToolResults();
            return this;
        }

        public CohereToolMessage build() {
            CohereToolMessage o = new CohereToolMessage();
            o.toolResults = toolResults;
            return o;
        }
    }
}
