// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.ChatDetails.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class ChatDetails {
    private String compartmentId;
    private ServingMode servingMode;
    private BaseChatRequest chatRequest;

    public String getCompartmentId() {
        return compartmentId;
    }

    public ServingMode getServingMode() {
        return servingMode;
    }

    public BaseChatRequest getChatRequest() {
        return chatRequest;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String compartmentId;
        private ServingMode servingMode;
        private BaseChatRequest chatRequest;

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder servingMode(ServingMode servingMode) {
            this.servingMode = servingMode;
            return this;
        }

        public Builder chatRequest(BaseChatRequest chatRequest) {
            this.chatRequest = chatRequest;
            return this;
        }

        /**
         * Every field is copied even when null, whereas the SDK's builder copy skips fields the
         * source never had explicitly set.
         */
        public Builder copy(ChatDetails o) {
            this.compartmentId = o.getCompartmentId();
            this.servingMode = o.getServingMode();
            this.chatRequest = o.getChatRequest();
            return this;
        }

        public ChatDetails build() {
            ChatDetails o = new ChatDetails();
            o.compartmentId = compartmentId;
            o.servingMode = servingMode;
            o.chatRequest = chatRequest;
            return o;
        }
    }
}
