/*
 * Holds the chat model settings as an immutable object. Jackson reads it from JSON through the
 * nested builder, whose setters take the bare property names. The getters let Jackson write the
 * same names back out. Code can also fill the builder by hand and call build(). Any property
 * absent from the JSON stays null, because build() checks nothing.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import oracle.dbtools.rag.enums.ChatModelFamily;

/**
 * Extra keys in the chat section are skipped instead of failing the read. The embedding classes
 * carry no such setting, so with a default mapper an unknown key there does fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = ChatModelConfig.Builder.class)
public class ChatModelConfig {
    private final String servingType;
    private final String modelName;
    private final String compartmentId;
    private final String configPath;
    private final AuthMode authMode;
    private final String profileName;
    private final ChatModelFamily chatModelFamily;

    /**
     * Read from JSON by constant name, so the value must be spelled PROFILE or INSTANCE_PRINCIPAL.
     * It is a separate type from the enum of the same name in EmbeddingOciModelConfig.
     */
    public enum AuthMode {
        PROFILE,
        INSTANCE_PRINCIPAL
    }

    /**
     * Copies the builder's current values, so later setter calls on the same builder leave an
     * already built instance unchanged.
     */
    private ChatModelConfig(Builder builder) {
        this.servingType = builder.servingType;
        this.modelName = builder.modelName;
        this.compartmentId = builder.compartmentId;
        this.configPath = builder.configPath;
        this.authMode = builder.authMode;
        this.profileName = builder.profileName;
        this.chatModelFamily = builder.chatModelFamily;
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

    public ChatModelFamily getChatModelFamily() {
        return chatModelFamily;
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String servingType;
        private String modelName;
        private String compartmentId;
        private String configPath;
        private AuthMode authMode;
        private String profileName;
        private ChatModelFamily chatModelFamily;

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

        public Builder chatModelFamily(ChatModelFamily chatModelFamily) {
            this.chatModelFamily = chatModelFamily;
            return this;
        }

        public ChatModelConfig build() {
            return new ChatModelConfig(this);
        }
    }
}
