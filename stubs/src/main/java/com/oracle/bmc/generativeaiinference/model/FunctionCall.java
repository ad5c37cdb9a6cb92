// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.FunctionCall.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class FunctionCall extends ToolCall {
    private String name;
    private String arguments;

    public String getName() {
        return name;
    }

    public String getArguments() {
        return arguments;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String id;
        private String name;
        private String arguments;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder arguments(String arguments) {
            this.arguments = arguments;
            return this;
        }

        /**
         * Copies every field, nulls included, over this builder; the SDK builder copies only
         * fields the source had explicitly set.
         */
        public Builder copy(FunctionCall o) {
            this.id = o.getId();
            this.name = o.getName();
            this.arguments = o.getArguments();
            return this;
        }

        public FunctionCall build() {
            FunctionCall o = new FunctionCall();
            o.setId(id);
            o.name = name;
            o.arguments = arguments;
            return o;
        }
    }
}
