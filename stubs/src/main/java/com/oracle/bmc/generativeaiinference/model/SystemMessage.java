// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.SystemMessage.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class SystemMessage extends Message {
    private String name;

    public String getName() {
        return name;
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

        public Builder content(java.util.List<ChatContent> content) {
            this.content = content;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder copy(SystemMessage o) {
            this.content = o.getContent();
            this.name = o.getName();
            return this;
        }

        public SystemMessage build() {
            SystemMessage o = new SystemMessage();
            o.setContent(content);
            o.name = name;
            return o;
        }
    }
}
