// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereChatResponse.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereChatResponse extends BaseChatResponse {
    private String text;
    private java.util.List<CohereMessage> chatHistory;
    private FinishReason finishReason;
    private java.util.List<CohereToolCall> toolCalls;
    private Usage usage;

    /**
     * A plain enum in this stub with no wire strings, unlike the SDK, which maps each constant to
     * the service's value and turns unrecognized strings into UnknownEnumValue.
     */
    public enum FinishReason {
        Complete, ErrorToxic, ErrorLimit, Error, UserCancel, MaxTokens, UnknownEnumValue
    }

    public String getText() {
        return text;
    }

    public java.util.List<CohereMessage> getChatHistory() {
        return chatHistory;
    }

    public FinishReason getFinishReason() {
        return finishReason;
    }

    public java.util.List<CohereToolCall> getToolCalls() {
        return toolCalls;
    }

    public Usage getUsage() {
        return usage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String text;
        private java.util.List<CohereMessage> chatHistory;
        private FinishReason finishReason;
        private java.util.List<CohereToolCall> toolCalls;
        private Usage usage;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder chatHistory(java.util.List<CohereMessage> chatHistory) {
            this.chatHistory = chatHistory;
            return this;
        }

        public Builder finishReason(FinishReason finishReason) {
            this.finishReason = finishReason;
            return this;
        }

        public Builder toolCalls(java.util.List<CohereToolCall> toolCalls) {
            this.toolCalls = toolCalls;
            return this;
        }

        public Builder usage(Usage usage) {
            this.usage = usage;
            return this;
        }

        /**
         * Copies all five fields even when null, unlike the SDK's copy, which takes only fields
         * marked explicitly set.
         */
        public Builder copy(CohereChatResponse o) {
            this.text = o.getText();
            this.chatHistory = o.getChatHistory();
            this.finishReason = o.getFinishReason();
            this.toolCalls = o.getToolCalls();
            this.usage = o.getUsage();
            return this;
        }

        public CohereChatResponse build() {
            CohereChatResponse o = new CohereChatResponse();
            o.text = text;
            o.chatHistory = chatHistory;
            o.finishReason = finishReason;
            o.toolCalls = toolCalls;
            o.usage = usage;
            return o;
        }
    }
}
