/*
 * Root object of the model configuration JSON, with a chat section and an embedding section, each
 * null when its key is absent. Jackson builds it through the nested builder, and toBuilder lets
 * callers replace one section while keeping the other.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = ModelConfigFile.Builder.class)
public class ModelConfigFile {
    private final ChatModelConfig chatModel;
    //variabile embedding
    private final EmbeddingModelConfig embeddingModel;

    private ModelConfigFile( Builder builder ) {
        this.chatModel = builder.chatModel;
        this.embeddingModel = builder.embeddingModel;
    }

    public ChatModelConfig getChatModel() {
        return chatModel;
    }


    /**
     * The concrete class follows the file's modelProvider value, so callers cast, for example to
     * EmbeddingOciModelConfig, to reach provider fields.
     */
    public EmbeddingModelConfig getEmbeddingModel() {
        return embeddingModel;
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private ChatModelConfig chatModel;
        //variabile embedding
        private EmbeddingModelConfig embeddingModel;

        public Builder() {
        }

        /**
         * Copies both section references, so a copy built from it keeps whichever section the
         * caller does not replace.
         */
        private Builder(ModelConfigFile original) {
            this.chatModel = original.chatModel;
            this.embeddingModel = original.embeddingModel;
        }

        //per chat model
        public Builder chatModel( ChatModelConfig chatModel ) {
            this.chatModel = chatModel;
            return this;
        }
        //per embedding model
        public Builder embeddingModel( EmbeddingModelConfig embeddingModel ) {
            this.embeddingModel = embeddingModel;
            return this;
        }

        public ModelConfigFile build() {
            return new ModelConfigFile(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }
}
