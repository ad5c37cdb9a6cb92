package oracle.dbtools.rag.core;

import java.util.List;

/// <p> Result of Context Retrieval
/// @param modelFingerprint        The model fingerprint used to filter the vector tables
/// @param matchedEmbeddingTables  The list of embedding tables that matched the model fingerprint
/// @param resultCount             The number of results returned by the retrievers
/// @param aggregatedText          The aggregated text of the results
public record ContextRetrievalResult(
        String modelFingerprint,
        List<String> matchedEmbeddingTables,
        int resultCount,
        String aggregatedText) {}
