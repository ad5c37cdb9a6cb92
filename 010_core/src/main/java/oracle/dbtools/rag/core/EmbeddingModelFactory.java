/*
 * Builds the LangChain4j embedding model described by an EmbeddingModelConfig. Three create
 * overloads chain down to the four-argument one, filling any consumer not given with null. That
 * one returns null for a null config, sends an EmbeddingOciModelConfig to the OCI builder, and
 * rejects any other config type.
 */
package oracle.dbtools.rag.core;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;

import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.function.Consumer;

import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;
import oracle.dbtools.rag.utils.OciAuthUtils;
import oracle.dbtools.rag.utils.UtilMessages;

/// <p> Embedding Model Factory
///
/// This class provides a way to create embedding models
final class EmbeddingModelFactory {

    private EmbeddingModelFactory() {}

    // Creates the embedding model without consumers
    static dev.langchain4j.model.embedding.EmbeddingModel create(EmbeddingModelConfig config) {
        // The verbose and error consumers are both null here, so the model gets no output
        // callbacks from this path.
        return create(config, null, null);
    }

    // Creates the embedding model without a debug consumer
    static dev.langchain4j.model.embedding.EmbeddingModel create(
            EmbeddingModelConfig config,
            Consumer<String> verboseConsumer,
            Consumer<String> errorConsumer) {
        return create(config, verboseConsumer, errorConsumer, null);
    }

    // Creates the embedding model matching the configuration type
    static dev.langchain4j.model.embedding.EmbeddingModel create(
            EmbeddingModelConfig config,
            Consumer<String> verboseConsumer,
            Consumer<String> errorConsumer,
            Consumer<String> debugConsumer) {

        if (config == null) {
            return null;
        }

        // OCI is the only supported config type; any other subclass falls through to the
        // IllegalStateException that names its class.
        if (config instanceof EmbeddingOciModelConfig ociModelConfig) {
            return createOciEmbeddingModel(ociModelConfig, verboseConsumer, errorConsumer, debugConsumer);
        }

        throw new IllegalStateException(
                UtilMessages.format("UNSUPPORTED_EMBEDDING_MODEL_CONFIG", config.getClass().getName()));
    }

    /**
     * Passes the model name as the model id, the serving type as the config holds it, and the
     * three consumers as received, so null consumers reach the builder unchanged.
     */
    private static dev.langchain4j.model.embedding.EmbeddingModel createOciEmbeddingModel(
            EmbeddingOciModelConfig ociModelConfig,
            Consumer<String> verboseConsumer,
            Consumer<String> errorConsumer,
            Consumer<String> debugConsumer) {

        // Credentials are resolved from the same config through OciAuthUtils, as the chat model
        // builders do.
        BasicAuthenticationDetailsProvider authProvider = OciAuthUtils.resolveAuthProvider(ociModelConfig);
        OciEmbeddingModel.Builder builder =
                OciEmbeddingModel.builder()
                        .modelId(ociModelConfig.getModelName())
                        .compartmentId(ociModelConfig.getCompartmentId())
                        .servingType(ociModelConfig.getServingType())
                        .verboseConsumer(verboseConsumer)
                        .debugConsumer(debugConsumer)
                        .errorConsumer(errorConsumer);

        builder.authProvider(authProvider);
        return builder.build();
    }
}
