/*
 * Immutable embedding settings for the provider id "oci", built by Jackson through the nested
 * builder, which inherits the modelProvider setter from the base builder. Absent properties stay
 * null, since build() validates nothing. Unlike the chat config, unknown properties are not
 * ignored here, so with a default mapper an extra key fails the read.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = EmbeddingOciModelConfig.Builder.class)
public class EmbeddingOciModelConfig extends EmbeddingModelConfig {
    private final String servingType;
    private final String modelName;
    private final String compartmentId;
    private final String configPath;
    private final AuthMode authMode;
    private final String profileName;

    /**
     * Separate from ChatModelConfig.AuthMode despite having identical constants, so a value of one
     * cannot be assigned to the other without converting by name.
     */
    public enum AuthMode {
        PROFILE,
        INSTANCE_PRINCIPAL
    }

    /**
     * super(builder) must run first, and it sets modelProvider. When building by hand, set
     * modelProvider to "oci"; otherwise the written JSON lacks the id needed to read this class
     * back.
     */
    private EmbeddingOciModelConfig(Builder builder) {
        super(builder);
        this.servingType = builder.servingType;
        this.modelName = builder.modelName;
        this.compartmentId = builder.compartmentId;
        this.configPath = builder.configPath;
        this.authMode = builder.authMode;
        this.profileName = builder.profileName;
    }

    public String getServingType() {
        return servingType;
    }

    public String getModelName() {
        return modelName;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getConfigPath() {
        return configPath;
    }

    public AuthMode getAuthMode() {
        return authMode;
    }

    public String getProfileName() {
        return profileName;
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder extends EmbeddingModelConfig.Builder<Builder> {
        private String servingType;
        private String modelName;
        private String compartmentId;
        private String configPath;
        private AuthMode authMode;
        private String profileName;

        public Builder servingType(String servingType) {
            this.servingType = servingType;
            return this;
        }

        public Builder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder configPath(String configPath) {
            this.configPath = configPath;
            return this;
        }

        public Builder authMode(AuthMode authMode) {
            this.authMode = authMode;
            return this;
        }

        public Builder profileName(String profileName) {
            this.profileName = profileName;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        /**
         * Public here although it is abstract and package-private in the base, so callers outside
         * the package can build. The return type is narrowed to this class.
         */
        @Override
        public EmbeddingOciModelConfig build() {
            return new EmbeddingOciModelConfig(this);
        }
    }
}
