// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.AssistantMessage.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class AssistantMessage extends Message {
    /**
     * Compared by identity in this stub, unlike the SDK class, which overrides equals and hashCode
     * over its fields.
     */
    private String name;
    private String refusal;
    private java.util.List<ToolCall> toolCalls;

    public String getName() {
        return name;
    }

    public String getRefusal() {
        return refusal;
    }

    public java.util.List<ToolCall> getToolCalls() {
        return toolCalls;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private java.util.List<ChatContent> content;
        private String name;
        private String refusal;
        private java.util.List<ToolCall> toolCalls;

        public Builder content(java.util.List<ChatContent> content) {
            this.content = content;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder refusal(String refusal) {
            this.refusal = refusal;
            return this;
        }

        public Builder toolCalls(java.util.List<ToolCall> toolCalls) {
            this.toolCalls = toolCalls;
            return this;
        }

        /**
         * Copies every field, nulls included, while the SDK copies only fields marked as
         * explicitly set.
         */
        public Builder copy(AssistantMessage o) {
            this.content = o.getContent();
            this.name = o.getName();
            this.refusal = o.getRefusal();
            this.toolCalls = o.getToolCalls();
            return this;
        }

        public AssistantMessage build() {
            AssistantMessage o = new AssistantMessage();
            o.setContent(content);
            o.name = name;
            o.refusal = refusal;
            o.toolCalls = toolCalls;
            return o;
        }
    }
}
