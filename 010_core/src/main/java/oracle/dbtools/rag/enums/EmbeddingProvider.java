package oracle.dbtools.rag.enums;

import java.util.Optional;

import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;

/// <p> Embedding provider
///
/// The providers an embedding model configuration can name; ```modelProvider()``` is the value
/// written to the ```modelProvider``` property of ```model_config.json```.
public enum EmbeddingProvider {
    OCI("oci");

    private final String modelProvider;

    EmbeddingProvider(String modelProvider) {
        this.modelProvider = modelProvider;
    }

    public String modelProvider() {
        return modelProvider;
    }

    /// The provider named by the configuration's ```modelProvider```, or by its type when the
    /// property is missing; empty for a null configuration or an unknown provider.
    public static Optional<EmbeddingProvider> fromModelConfig(EmbeddingModelConfig config) {
        if (config == null) {
            return Optional.empty();
        }
        String name = config.getModelProvider();
        if (name != null) {
            for (EmbeddingProvider provider : values()) {
                // Trimmed and case-insensitive, so " OCI " matches oci.
                if (provider.modelProvider.equalsIgnoreCase(name.trim())) {
                    return Optional.of(provider);
                }
            }
            // A named but unknown provider gives empty even for an OCI configuration; the type is
            // not consulted.
            return Optional.empty();
        }
        // The configuration's type decides only when modelProvider is null.
        return config instanceof EmbeddingOciModelConfig ? Optional.of(OCI) : Optional.empty();
    }
}
