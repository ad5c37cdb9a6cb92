// Stand-in for the vector-store module's dev.langchain4j.store.embedding.oracle.vecdb.enums.VecDbDistanceMetric,
// which no served langchain4j-oracle version has.
package dev.langchain4j.store.embedding.oracle.vecdb.enums;

/** The distance a vector index and a search compare embeddings by. */
public enum VecDbDistanceMetric {
    /**
     * The metric a search uses when no index names one.
     */
    COSINE,
    DOT,
    EUCLIDEAN
}
