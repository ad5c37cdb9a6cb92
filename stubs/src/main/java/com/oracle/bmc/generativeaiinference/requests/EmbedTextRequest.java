// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeaiinference.requests.EmbedTextRequest.
package com.oracle.bmc.generativeaiinference.requests;

import com.oracle.bmc.generativeaiinference.model.EmbedTextDetails;

/**
 * Only the embed details are kept here; the SDK request also carries opcRequestId and
 * opcRetryToken.
 */
public final class EmbedTextRequest {
    private final EmbedTextDetails embedTextDetails;

    private EmbedTextRequest(EmbedTextDetails embedTextDetails) {
        this.embedTextDetails = embedTextDetails;
    }

    public static Builder builder() {
        return new Builder();
    }

    public EmbedTextDetails getEmbedTextDetails() {
        return embedTextDetails;
    }

    public static class Builder {
        private EmbedTextDetails embedTextDetails;

        public Builder embedTextDetails(EmbedTextDetails embedTextDetails) {
            this.embedTextDetails = embedTextDetails;
            return this;
        }

        public EmbedTextRequest build() {
            return new EmbedTextRequest(embedTextDetails);
        }
    }
}
