// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeaiinference.responses.EmbedTextResponse.
package com.oracle.bmc.generativeaiinference.responses;

import com.oracle.bmc.generativeaiinference.model.EmbedTextResult;

public final class EmbedTextResponse {
    private final String opcRequestId;
    private final EmbedTextResult embedTextResult;

    /**
     * The SDK builds this response through a builder and also holds the HTTP status code and
     * headers.
     */
    public EmbedTextResponse(String opcRequestId, EmbedTextResult embedTextResult) {
        this.opcRequestId = opcRequestId;
        this.embedTextResult = embedTextResult;
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public EmbedTextResult getEmbedTextResult() {
        return embedTextResult;
    }
}
