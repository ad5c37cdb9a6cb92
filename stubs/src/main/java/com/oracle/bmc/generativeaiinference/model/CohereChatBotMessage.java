// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereChatBotMessage.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereChatBotMessage extends CohereMessage {
    private String message;
    private java.util.List<CohereToolCall> toolCalls;

    public String getMessage() {
        return message;
    }

    public java.util.List<CohereToolCall> getToolCalls() {
        return toolCalls;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String message;
        private java.util.List<CohereToolCall> toolCalls;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder toolCalls(java.util.List<CohereToolCall> toolCalls) {
            this.toolCalls = toolCalls;
            return this;
        }

        /**
         * Both fields are copied even when null, unlike the SDK's copy, which takes only fields
         * recorded as explicitly set on the source.
         */
        public Builder copy(CohereChatBotMessage o) {
            this.message = o.getMessage();
            this.toolCalls = o.getToolCalls();
            return this;
        }

        public CohereChatBotMessage build() {
            CohereChatBotMessage o = new CohereChatBotMessage();
            o.message = message;
            o.toolCalls = toolCalls;
            return o;
        }
    }
}
