// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.ToolMessage.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class ToolMessage extends Message {
    private String toolCallId;

    public String getToolCallId() {
        return toolCallId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private java.util.List<ChatContent> content;
        private String toolCallId;

        public Builder content(java.util.List<ChatContent> content) {
            this.content = content;
            return this;
        }

        public Builder toolCallId(String toolCallId) {
            this.toolCallId = toolCallId;
            return this;
        }

        public Builder copy(ToolMessage o) {
            this.content = o.getContent();
            this.toolCallId = o.getToolCallId();
            return this;
        }

        public ToolMessage build() {
            ToolMessage o = new ToolMessage();
            o.setContent(content);
            o.toolCallId = toolCallId;
            return o;
        }
    }
}
