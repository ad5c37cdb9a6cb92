// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.ChatResult.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class ChatResult {
    private String modelId;
    private String modelVersion;
    private BaseChatResponse chatResponse;

    public String getModelId() {
        return modelId;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public BaseChatResponse getChatResponse() {
        return chatResponse;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String modelId;
        private String modelVersion;
        private BaseChatResponse chatResponse;

        public Builder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public Builder modelVersion(String modelVersion) {
            this.modelVersion = modelVersion;
            return this;
        }

        public Builder chatResponse(BaseChatResponse chatResponse) {
            this.chatResponse = chatResponse;
            return this;
        }

        /**
         * Copies all three fields as they stand, nulls too, unlike the SDK, where copy carries
         * over only fields marked as explicitly set.
         */
        public Builder copy(ChatResult o) {
            this.modelId = o.getModelId();
            this.modelVersion = o.getModelVersion();
            this.chatResponse = o.getChatResponse();
            return this;
        }

        public ChatResult build() {
            ChatResult o = new ChatResult();
            o.modelId = modelId;
            o.modelVersion = modelVersion;
            o.chatResponse = chatResponse;
            return o;
        }
    }
}
