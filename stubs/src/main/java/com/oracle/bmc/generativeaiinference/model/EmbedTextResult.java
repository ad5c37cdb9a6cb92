// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeaiinference.model.EmbedTextResult.
package com.oracle.bmc.generativeaiinference.model;

import java.util.List;

/** One embedding per input, in input order. */
public final class EmbedTextResult {
    private final String modelId;
    private final List<List<Float>> embeddings;

    public EmbedTextResult(String modelId, List<List<Float>> embeddings) {
        this.modelId = modelId;
        this.embeddings = embeddings;
    }

    public String getModelId() {
        return modelId;
    }

    public List<List<Float>> getEmbeddings() {
        return embeddings;
    }
}
