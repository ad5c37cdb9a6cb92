package oracle.dbtools.rag.core;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.rag.content.retriever.EmbeddingStoreContentRetriever;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.oracle.CreateOption;
import dev.langchain4j.store.embedding.oracle.vecdb.OracleVecDbEmbeddingStore;
import dev.langchain4j.store.embedding.oracle.vecdb.VecDbEmbeddingTable;
import dev.langchain4j.store.embedding.oracle.vecdb.VecDbVectorIndex;
import dev.langchain4j.store.embedding.oracle.vecdb.enums.VecDbDistanceMetric;

import javax.sql.DataSource;

import oracle.dbtools.rag.exceptions.EmbeddingStoreException;
import oracle.dbtools.rag.utils.UtilMessages;

/// <p> EmbeddingStoreFactory
///
/// This class provides the routines to create, or connect to an existing, VecDb RAG store
/// used to store the embeddings and associated metadata
///
/// * New tables are annotated with the chunking strategy ```recursive-800-120```
public class EmbeddingStoreFactory {
    private static final String SQLCL_RAG_PURPOSE = "sqlcl-rag";
    private static final String SQLCL_EMBEDDING_SOURCE = "sqlcl";

    /// Creates an embedding store content retriever
    ///
    /// @param tableName           table name of the embedding store
    /// @param dataSource          data source for the database
    /// @param embeddingModel      LangChain4J embedding model
    /// @return EmbeddingStoreContentRetriever
    public static EmbeddingStoreContentRetriever getEmbeddingStoreContentRetriever(
            String tableName, DataSource dataSource, EmbeddingModel embeddingModel)
            throws EmbeddingStoreException {
        // Each retriever returns at most seven segments scoring at least 0.7; retrieval across
        // several tables multiplies the maximum.
        return EmbeddingStoreContentRetriever.builder()
                .embeddingStore(getEmbeddingStore(tableName, dataSource, embeddingModel))
                .embeddingModel(embeddingModel)
                .maxResults(7)
                .minScore(0.7)
                .build();
    }


    /// Get an embedding store instance
    ///
    /// @param tableName           table name of the embedding store
    /// @param dataSource          data source for the database
    /// @param model               embedding model
    /// @return EmbeddingStore
    public static EmbeddingStore<TextSegment> getEmbeddingStore(
            String tableName, DataSource dataSource, EmbeddingModel model)
            throws EmbeddingStoreException {
        // The model name doubles as the fingerprint annotation and the provider is null, so the
        // table is annotated as unknown provider.
        return getEmbeddingStore(tableName, dataSource, model, model.modelName(), null);
    }

    /// Connect to an existing store only without table or other creation logic. Used by the tools.
    ///
    /// @param tableName   table name of the existing embedding store
    /// @param dataSource  data source for the database
    /// @return EmbeddingStore
    public static EmbeddingStore<TextSegment> getExistingVecDbEmbeddingStore(
            String tableName, DataSource dataSource) throws EmbeddingStoreException {
        try {
            // No table or index options are given here, so nothing is created; an absent table
            // surfaces as an EmbeddingStoreException.
            return
                    OracleVecDbEmbeddingStore.builder()
                            .dataSource(dataSource)
                            .embeddingTable(tableName)
                            .build();
        } catch (Exception e) {
            throw new EmbeddingStoreException(
                    UtilMessages.format("EMBEDDING_STORE_CREATION_FAILED", tableName), e);
        }
    }

    /// Get an embedding store instance
    ///
    /// @param tableName           table name of the embedding store
    /// @param dataSource          data source for the database
    /// @param model               embedding model
    /// @param modelFingerprint    model fingerprint
    /// @param embeddingProvider   embedding provider
    /// @return EmbeddingStore
    public static EmbeddingStore<TextSegment> getEmbeddingStore(
            String tableName,
            DataSource dataSource,
            EmbeddingModel model,
            String modelFingerprint,
            String embeddingProvider)
            throws EmbeddingStoreException {
        try {
            // These annotations are what retrieval filters on; purpose, model_fingerprint and
            // vector_dimension must keep their names and values or existing tables stop matching.
            VecDbEmbeddingTable embeddingTable =
                    VecDbEmbeddingTable.builder()
                            .name(tableName)
                            .createOption(CreateOption.CREATE_IF_NOT_EXISTS)
                            .comment("SQLcl RAG context vectors")
                            .annotation("purpose", SQLCL_RAG_PURPOSE)
                            .annotation("embedding_source", SQLCL_EMBEDDING_SOURCE)
                            .annotation("model_fingerprint", modelFingerprint)
                            .annotation("vector_dimension", model.dimension())
                            .annotation("chunking_strategy", "recursive-800-120")
                            .annotation(
                                    "embedding_provider",
                                    embeddingProvider == null ? "unknown" : embeddingProvider)
                            .build();

            // The cosine HNSW index is created only if absent, so changing these settings does not
            // alter an index that already exists.
            return
                    OracleVecDbEmbeddingStore.builder()
                            .dataSource(dataSource)
                            .embeddingTable(embeddingTable)
                            .index(
                                    VecDbVectorIndex.hnswIndexBuilder()
                                            .distanceMetric(VecDbDistanceMetric.COSINE)
                                            .createOption(CreateOption.CREATE_IF_NOT_EXISTS)
                                            .accuracy(95)
                                            .neighbors(32)
                                            .efConstruction(128)
                                            .build())
                            .build();
        } catch (Exception e) {
            // Every failure, including bad table names, is wrapped with the table name in the
            // message.
            throw new EmbeddingStoreException(
                    UtilMessages.format("EMBEDDING_STORE_CREATION_FAILED", tableName), e);
        }
    }
}
