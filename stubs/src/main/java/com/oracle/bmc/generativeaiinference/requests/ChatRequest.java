// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeaiinference.requests.ChatRequest.
package com.oracle.bmc.generativeaiinference.requests;

import com.oracle.bmc.generativeaiinference.model.ChatDetails;

/**
 * Only the chat details are kept here; the SDK request also carries opcRequestId and
 * opcRetryToken.
 */
public final class ChatRequest {
    private final ChatDetails chatDetails;

    private ChatRequest(ChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ChatDetails getChatDetails() {
        return chatDetails;
    }

    public static class Builder {
        private ChatDetails chatDetails;

        public Builder chatDetails(ChatDetails chatDetails) {
            this.chatDetails = chatDetails;
            return this;
        }

        public ChatRequest build() {
            return new ChatRequest(chatDetails);
        }
    }
}
