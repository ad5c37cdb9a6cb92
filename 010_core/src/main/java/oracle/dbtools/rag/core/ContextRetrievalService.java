/*
 * Finds the SQLcl RAG vector tables built with the caller's embedding model and pulls matching
 * text from all of them for one prompt. retrieve creates the embedding model and its fingerprint,
 * asks the database for its vector tables as JSON, and keeps only tables whose annotations mark
 * them as SQLcl RAG stores with the same fingerprint and vector dimension. Each kept table gets
 * its own content retriever, and their hits are concatenated into one newline-joined text. The
 * JSON helpers read field names ignoring case and treat missing or malformed parts as
 * non-matching.
 */
package oracle.dbtools.rag.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.content.retriever.EmbeddingStoreContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.exceptions.EmbeddingStoreException;
import oracle.dbtools.rag.utils.ModelFingerprintUtils;
import oracle.dbtools.rag.utils.QueryUtils;
import oracle.dbtools.rag.utils.UtilMessages;

/// <p> Context Retrieval Service
///
/// This class provides a way to retrieve context from the vector database
public final class ContextRetrievalService {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * This must equal the purpose annotation that EmbeddingStoreFactory writes on new tables, or
     * no table will ever match.
     */
    private static final String SQLCL_RAG_PURPOSE = "sqlcl-rag";

    private ContextRetrievalService() {}

    /// Retrieve context from the vector database
    ///
    /// @param dataSource           The data source
    /// @param conciseUserPrompt    The concise user prompt
    /// @param embeddingModelConfig The embedding model configuration
    /// @return The context retrieval result
    public static ContextRetrievalResult retrieve(
            DataSource dataSource,
            String conciseUserPrompt,
            EmbeddingModelConfig embeddingModelConfig)
            throws SQLException, EmbeddingStoreException {
        EmbeddingModel embeddingModel = ModelFactory.createEmbeddingModelInstance(embeddingModelConfig);
        String modelFingerprint = ModelFingerprintUtils.generateModelFingerprint(embeddingModelConfig);
        // The dimension is checked beside the fingerprint, so a table is used only when both of
        // its annotations agree with this model.
        List<String> filteredEmbeddingTables =
                findMatchingVecDbTables(dataSource, modelFingerprint, embeddingModel.dimension());

        // With no matching table the prompt is never embedded or searched, and the result carries
        // a count of 0 and empty text.
        if (filteredEmbeddingTables.isEmpty()) {
            return new ContextRetrievalResult(modelFingerprint, filteredEmbeddingTables, 0, "");
        }

        List<EmbeddingStoreContentRetriever> retrievers = new java.util.ArrayList<>();
        for (String table : filteredEmbeddingTables) {
            retrievers.add(
                    EmbeddingStoreFactory.getEmbeddingStoreContentRetriever(
                            table, dataSource, embeddingModel));
        }

        // Results are appended table by table in list order, with no re-ranking or removal of
        // duplicates. Each table's retriever caps its own hits, so with 7 per table and 3 tables
        // up to 21 contents can come back.
        ContentRetriever combinedRetriever = query -> {
            List<Content> all = new java.util.ArrayList<>();
            for (ContentRetriever retriever : retrievers) {
                all.addAll(retriever.retrieve(query));
            }
            return all;
        };

        List<Content> results = combinedRetriever.retrieve(Query.from(conciseUserPrompt));
        // resultCount is the total across all tables, and the text joins each hit's segment text
        // with a newline.
        String aggregatedResult =
                results.stream()
                        .map(content -> content.textSegment().text())
                        .collect(Collectors.joining("\n"));
        return new ContextRetrievalResult(
                modelFingerprint, filteredEmbeddingTables, results.size(), aggregatedResult);
    }

    /// Find matching vector tables
    ///
    /// @param dataSource        The data source
    /// @param modelFingerprint  The model fingerprint
    /// @param vectorDimension   The vector dimension
    /// @return The list of embedding tables that match the model fingerprint
    private static List<String> findMatchingVecDbTables(
            DataSource dataSource, String modelFingerprint, int vectorDimension) throws SQLException {
        // The connection is closed once the table list has been read and filtered.
        try (Connection connection = dataSource.getConnection()) {
            return findMatchingVectorTables(
                    QueryUtils.listVectorTables(connection), modelFingerprint, vectorDimension);
        }
    }

    /**
     * Takes the raw JSON rather than a DataSource, so it works on any response string. A missing
     * or non-array vector_tables field gives an empty list, and entries without a non-blank
     * textual table_name are skipped.
     */
    static List<String> findMatchingVectorTables(
            String responseJson, String modelFingerprint, int vectorDimension) throws SQLException {
        JsonNode response = readTree(responseJson, "LIST_VECTOR_TABLES");

        JsonNode vectorTables = field(response, "vector_tables");
        if (vectorTables == null || !vectorTables.isArray()) {
            return List.of();
        }

        List<String> matchingTables = new java.util.ArrayList<>();
        for (JsonNode vectorTable : vectorTables) {
            JsonNode tableName = field(vectorTable, "table_name");
            if (tableName == null || !tableName.isTextual() || tableName.asText().isBlank()) {
                continue;
            }

            String name = tableName.asText();
            JsonNode annotations = field(vectorTable, "annotations");
            // All three annotation checks must pass. A table with no annotations object fails the
            // first check, since field returns null for it.
            if (isSqlclRagTable(annotations)
                    && matchesAnnotation(annotations, "model_fingerprint", modelFingerprint)
                    && matchesAnnotation(annotations, "vector_dimension", vectorDimension)) {
                matchingTables.add(name);
            }
        }
        return matchingTables;
    }

    private static boolean isSqlclRagTable(JsonNode annotations) {
        return matchesAnnotation(annotations, "purpose", SQLCL_RAG_PURPOSE);
    }

    private static boolean matchesAnnotation(JsonNode annotations, String key, String expected) {
        JsonNode value = field(annotations, key);
        return value != null && value.isTextual() && value.asText().equalsIgnoreCase(expected);
    }

    /**
     * Accepts the dimension as a JSON integer or as text, so 1024 and "1024" both match 1024,
     * while 1024.0 or "1024.0" do not.
     */
    private static boolean matchesAnnotation(JsonNode annotations, String key, int expected) {
        JsonNode value = field(annotations, key);
        if (value == null || value.isNull()) {
            return false;
        }
        if (value.isIntegralNumber()) {
            return value.asInt() == expected;
        }
        if (value.isTextual()) {
            try {
                return Integer.parseInt(value.asText()) == expected;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Splits three failures into distinct SQLException messages keyed by operation: null or blank
     * input, text that is not valid JSON, and valid JSON that is not an object, such as an array.
     */
    private static JsonNode readTree(String json, String operation) throws SQLException {
        if (json == null || json.isBlank()) {
            throw new SQLException(UtilMessages.format("DBMS_VECTOR_DATABASE_EMPTY_RESPONSE", operation));
        }

        try {
            JsonNode response = OBJECT_MAPPER.readTree(json);
            if (response == null || !response.isObject()) {
                throw new SQLException(UtilMessages.format("DBMS_VECTOR_DATABASE_NON_OBJECT_RESPONSE", operation));
            }
            return response;
        } catch (JsonProcessingException e) {
            throw new SQLException(UtilMessages.format("DBMS_VECTOR_DATABASE_INVALID_JSON", operation), e);
        }
    }

    /**
     * The exact key is tried first; otherwise the first key that matches ignoring case is used, so
     * TABLE_NAME also matches table_name. Input that is not an object returns null.
     */
    private static JsonNode field(JsonNode object, String fieldName) {
        if (object == null || !object.isObject()) {
            return null;
        }

        JsonNode exactMatch = object.get(fieldName);
        if (exactMatch != null) {
            return exactMatch;
        }

        for (Map.Entry<String, JsonNode> field : object.properties()) {
            if (field.getKey().equalsIgnoreCase(fieldName)) {
                return field.getValue();
            }
        }
        return null;
    }
}
