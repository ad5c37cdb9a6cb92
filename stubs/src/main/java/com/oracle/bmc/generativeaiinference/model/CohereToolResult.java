// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereToolResult.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereToolResult {
    private CohereToolCall call;
    private java.util.List<Object> outputs;

    public CohereToolCall getCall() {
        return call;
    }

    public java.util.List<Object> getOutputs() {
        return outputs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private CohereToolCall call;
        private java.util.List<Object> outputs;

        public Builder call(CohereToolCall call) {
            this.call = call;
            return this;
        }

        public Builder outputs(java.util.List<Object> outputs) {
            this.outputs = outputs;
            return this;
        }

        public Builder copy(CohereToolResult o) {
            this.call = o.getCall();
            this.outputs = o.getOutputs();
            return this;
        }

        public CohereToolResult build() {
            CohereToolResult o = new CohereToolResult();
            o.call = call;
            o.outputs = outputs;
            return o;
        }
    }
}
