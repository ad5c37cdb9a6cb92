// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.Message.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public abstract class Message {
    private java.util.List<ChatContent> content;

    public java.util.List<ChatContent> getContent() {
        return content;
    }

    protected void setContent(java.util.List<ChatContent> content) {
        this.content = content;
    }

}
