// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereToolCall.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereToolCall {
    private String name;
    private Object parameters;

    public String getName() {
        return name;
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
        private Object parameters;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder parameters(Object parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder copy(CohereToolCall o) {
            this.name = o.getName();
            this.parameters = o.getParameters();
            return this;
        }

        public CohereToolCall build() {
            CohereToolCall o = new CohereToolCall();
            o.name = name;
            o.parameters = parameters;
            return o;
        }
    }
}
