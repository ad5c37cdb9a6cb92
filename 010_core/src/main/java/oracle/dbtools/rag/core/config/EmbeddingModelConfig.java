/*
 * Abstract base for embedding model settings; when Jackson reads JSON, the modelProvider value
 * picks the subclass, and "oci" is the only registered id. Because the property is existing and
 * visible, the value also reaches the builder and stays in the object, so writing it back emits
 * the same id.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "modelProvider",
        visible = true
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = EmbeddingOciModelConfig.class, name = "oci"),
})
public abstract class EmbeddingModelConfig {
    final String modelProvider;

    protected EmbeddingModelConfig(Builder<?> builder) {
        this.modelProvider = builder.modelProvider;
    }

    public String getModelProvider() {
        return modelProvider;
    }

    // Self-typed so that modelProvider(...) returns the subclass builder and chaining can continue
    // with subclass setters.
    abstract static class Builder<T extends Builder<T>> {
        private String modelProvider;

        @JsonAlias("modelProvider")
        public T modelProvider(String modelProvider) {
            this.modelProvider = modelProvider;
            return self();
        }

        protected abstract T self();

        abstract EmbeddingModelConfig build();
    }
}
