// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.GenericChatResponse.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class GenericChatResponse extends BaseChatResponse {
    private java.util.Date timeCreated;
    private java.util.List<ChatChoice> choices;
    private Usage usage;

    public java.util.Date getTimeCreated() {
        return timeCreated;
    }

    public java.util.List<ChatChoice> getChoices() {
        return choices;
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
        private java.util.Date timeCreated;
        private java.util.List<ChatChoice> choices;
        private Usage usage;

        public Builder timeCreated(java.util.Date timeCreated) {
            this.timeCreated = timeCreated;
            return this;
        }

        public Builder choices(java.util.List<ChatChoice> choices) {
            this.choices = choices;
            return this;
        }

        public Builder usage(Usage usage) {
            this.usage = usage;
            return this;
        }

        /**
         * Copies all three fields even when null; the SDK builder copies only those the source had
         * explicitly set.
         */
        public Builder copy(GenericChatResponse o) {
            this.timeCreated = o.getTimeCreated();
            this.choices = o.getChoices();
            this.usage = o.getUsage();
            return this;
        }

        public GenericChatResponse build() {
            GenericChatResponse o = new GenericChatResponse();
            o.timeCreated = timeCreated;
            o.choices = choices;
            o.usage = usage;
            return o;
        }
    }
}
