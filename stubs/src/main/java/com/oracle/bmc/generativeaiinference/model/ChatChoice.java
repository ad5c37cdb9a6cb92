// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.ChatChoice.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class ChatChoice {
    private Integer index;
    private Message message;
    private String finishReason;

    public Integer getIndex() {
        return index;
    }

    public Message getMessage() {
        return message;
    }

    public String getFinishReason() {
        return finishReason;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private Integer index;
        private Message message;
        private String finishReason;

        public Builder index(Integer index) {
            this.index = index;
            return this;
        }

        public Builder message(Message message) {
            this.message = message;
            return this;
        }

        public Builder finishReason(String finishReason) {
            this.finishReason = finishReason;
            return this;
        }

        /**
         * Copies every field, nulls included, unlike the SDK's copy, which takes over only the
         * fields recorded as explicitly set on the source.
         */
        public Builder copy(ChatChoice o) {
            this.index = o.getIndex();
            this.message = o.getMessage();
            this.finishReason = o.getFinishReason();
            return this;
        }

        public ChatChoice build() {
            ChatChoice o = new ChatChoice();
            o.index = index;
            o.message = message;
            o.finishReason = finishReason;
            return o;
        }
    }
}
