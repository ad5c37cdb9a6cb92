/*
 * Gives the public entry points for building chat and embedding models, each a direct call into
 * the package-private ChatModelFactory or EmbeddingModelFactory.
 */
package oracle.dbtools.rag.core;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.function.Consumer;

import oracle.dbtools.rag.core.config.ChatModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;

/// <p> Model Factory
///
/// This class provides a way to create different custom chat models and embedding models
public final class ModelFactory {
    private ModelFactory() {}

    /**
     * Returns null for a null config; the family is resolved by ChatModelFactory, which registers
     * only OCI families.
     */
    public static ChatModel createOciChatModelInstance(ChatModelConfig chatModelConfig) {
        return ChatModelFactory.create(chatModelConfig);
    }

    /**
     * A null config yields a null model, not an exception.
     */
    public static EmbeddingModel createEmbeddingModelInstance(EmbeddingModelConfig embeddingModelConfig) {
        return EmbeddingModelFactory.create(embeddingModelConfig);
    }

    /**
     * The overloads differ only in which output consumers reach the embedding model; any consumer
     * left out is passed on as null.
     */
    public static EmbeddingModel createEmbeddingModelInstance(
            EmbeddingModelConfig embeddingModelConfig,
            Consumer<String> verboseConsumer,
            Consumer<String> errorConsumer) {
        return EmbeddingModelFactory.create(embeddingModelConfig, verboseConsumer, errorConsumer);
    }

    public static EmbeddingModel createEmbeddingModelInstance(
            EmbeddingModelConfig embeddingModelConfig,
            Consumer<String> verboseConsumer,
            Consumer<String> errorConsumer,
            Consumer<String> debugConsumer) {
        return EmbeddingModelFactory.create(embeddingModelConfig, verboseConsumer, errorConsumer, debugConsumer);
    }
}
