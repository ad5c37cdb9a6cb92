// Stand-in for the vector-store module's dev.langchain4j.store.embedding.oracle.vecdb.VecDbEmbeddingTable,
// which no served langchain4j-oracle version has.
package dev.langchain4j.store.embedding.oracle.vecdb;

import dev.langchain4j.store.embedding.oracle.CreateOption;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The table embeddings are kept in: columns ID, EMBEDDING, TEXT and METADATA; how to create it;
 * its comment and the annotations written on it when it is created.
 */
public final class VecDbEmbeddingTable {
    private final String name;
    private final CreateOption createOption;
    private final String comment;
    private final Map<String, String> annotations;

    /**
     * A name is required and must not be blank. It is kept as written; the store trims it,
     * unquotes it or upper-cases it.
     */
    private VecDbEmbeddingTable(Builder b) {
        if (b.name == null || b.name.isBlank()) {
            throw new IllegalArgumentException("The embedding table needs a name");
        }
        this.name = b.name;
        this.createOption = b.createOption;
        this.comment = b.comment;
        // An immutable copy, so later builder calls do not change a built table. The builder's
        // insertion order is not kept.
        this.annotations = Map.copyOf(b.annotations);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public CreateOption getCreateOption() {
        return createOption;
    }

    public String getComment() {
        return comment;
    }

    public Map<String, String> getAnnotations() {
        return annotations;
    }

    public static final class Builder {
        private String name;
        /**
         * By default the table must already exist.
         */
        private CreateOption createOption = CreateOption.CREATE_NONE;
        private String comment;
        private final Map<String, String> annotations = new LinkedHashMap<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder createOption(CreateOption createOption) {
            this.createOption = createOption;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /** A table annotation; a null value is left out. */
        public Builder annotation(String annotationName, Object value) {
            if (value != null) {
                // Values are kept as text: 3 becomes "3". Setting the same name again replaces the
                // earlier value.
                annotations.put(annotationName, String.valueOf(value));
            }
            return this;
        }

        public VecDbEmbeddingTable build() {
            return new VecDbEmbeddingTable(this);
        }
    }
}
