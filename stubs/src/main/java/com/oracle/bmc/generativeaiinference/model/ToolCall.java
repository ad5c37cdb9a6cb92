// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.ToolCall.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public abstract class ToolCall {
    private String id;

    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

}
