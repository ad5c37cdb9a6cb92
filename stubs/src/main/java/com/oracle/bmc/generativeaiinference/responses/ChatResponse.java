// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeaiinference.responses.ChatResponse.
package com.oracle.bmc.generativeaiinference.responses;

import com.oracle.bmc.generativeaiinference.model.ChatResult;

import java.io.InputStream;

public final class ChatResponse {
    private final String opcRequestId;
    private final ChatResult chatResult;
    private final InputStream eventStream;

    public ChatResponse(String opcRequestId, ChatResult chatResult, InputStream eventStream) {
        this.opcRequestId = opcRequestId;
        this.chatResult = chatResult;
        this.eventStream = eventStream;
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public ChatResult getChatResult() {
        return chatResult;
    }

    /** The server-sent events of a streamed chat; null for a chat that is not streamed. */
    public InputStream getEventStream() {
        return eventStream;
    }
}
