// Stand-in for the vector-store module's dev.langchain4j.store.embedding.oracle.vecdb.VecDbVectorIndex,
// which no served langchain4j-oracle version has.
package dev.langchain4j.store.embedding.oracle.vecdb;

import dev.langchain4j.store.embedding.oracle.CreateOption;
import dev.langchain4j.store.embedding.oracle.vecdb.enums.VecDbDistanceMetric;

/**
 * The description of a vector index on the embedding column. The database stand-in has no
 * vector indexes: searches compare every row exactly, with the index's distance metric.
 */
public final class VecDbVectorIndex {
    private final String type;
    private final VecDbDistanceMetric distanceMetric;
    private final CreateOption createOption;
    private final int accuracy;
    private final int neighbors;
    private final int efConstruction;

    /**
     * Only the HNSW builder exists, so the type is always HNSW. OracleVecDbEmbeddingStore reads
     * only the distance metric. The other settings are carried without range checks.
     */
    private VecDbVectorIndex(HnswBuilder b) {
        this.type = "HNSW";
        this.distanceMetric = b.distanceMetric;
        this.createOption = b.createOption;
        this.accuracy = b.accuracy;
        this.neighbors = b.neighbors;
        this.efConstruction = b.efConstruction;
    }

    public static HnswBuilder hnswIndexBuilder() {
        return new HnswBuilder();
    }

    public String getType() {
        return type;
    }

    public VecDbDistanceMetric getDistanceMetric() {
        return distanceMetric;
    }

    public CreateOption getCreateOption() {
        return createOption;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public int getNeighbors() {
        return neighbors;
    }

    public int getEfConstruction() {
        return efConstruction;
    }

    public static final class HnswBuilder {
        /**
         * Defaults: cosine, CREATE_NONE, accuracy 90, neighbors 32, efConstruction 200. Setting
         * the metric to null makes the store fall back to cosine.
         */
        private VecDbDistanceMetric distanceMetric = VecDbDistanceMetric.COSINE;
        private CreateOption createOption = CreateOption.CREATE_NONE;
        private int accuracy = 90;
        private int neighbors = 32;
        private int efConstruction = 200;

        public HnswBuilder distanceMetric(VecDbDistanceMetric distanceMetric) {
            this.distanceMetric = distanceMetric;
            return this;
        }

        public HnswBuilder createOption(CreateOption createOption) {
            this.createOption = createOption;
            return this;
        }

        public HnswBuilder accuracy(int accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public HnswBuilder neighbors(int neighbors) {
            this.neighbors = neighbors;
            return this;
        }

        public HnswBuilder efConstruction(int efConstruction) {
            this.efConstruction = efConstruction;
            return this;
        }

        public VecDbVectorIndex build() {
            return new VecDbVectorIndex(this);
        }
    }
}
