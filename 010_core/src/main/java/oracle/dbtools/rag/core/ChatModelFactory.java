/*
 * Builds LangChain4j chat models for OCI generative AI from a ChatModelConfig. A static EnumMap,
 * filled once when the class loads, ties each model family to a builder method. create takes the
 * family from the config or, if none is set, infers it from the model name, then hands the config
 * to that builder. Both builders set model name, compartment, OCI auth and serving type the same
 * way and differ only in the model class they build.
 */
package oracle.dbtools.rag.core;

import dev.langchain4j.community.model.oracle.oci.genai.OciGenAiChatModel;
import dev.langchain4j.community.model.oracle.oci.genai.OciGenAiCohereChatModel;
import dev.langchain4j.model.chat.ChatModel;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.rag.core.config.ChatModelConfig;
import oracle.dbtools.rag.enums.ChatModelFamily;
import oracle.dbtools.rag.enums.ServingType;
import oracle.dbtools.rag.utils.OciAuthUtils;

/// <p> Chat Model Factory
///
/// This class provides a way to create different custom chat models
final class ChatModelFactory {
    // Add new builders to this map to register new families.
    private static final Map<ChatModelFamily, Function<ChatModelConfig, ChatModel>> BUILDERS =
            new EnumMap<>(ChatModelFamily.class);

    static {
        // Only these two families are registered, so any other family reaching create fails with
        // IllegalStateException.
        BUILDERS.put(ChatModelFamily.OCI_GENERIC, ChatModelFactory::createOciGenericModel);
        BUILDERS.put(ChatModelFamily.OCI_COHERE, ChatModelFactory::createOciCohereModel);
    }

    private ChatModelFactory() {}

    // Creates a chat model for the configured family, or the one inferred from the model name
    static ChatModel create(ChatModelConfig config) {
        // A null config gives a null model rather than an exception, and ModelFactory passes that
        // null on to its caller.
        if (config == null) {
            return null;
        }

        ChatModelFamily family =
                config.getChatModelFamily() != null
                        ? config.getChatModelFamily()
                        : ChatModelFamily.inferFromModelName(config.getModelName());

        // A family set in the config always wins over inference. If inference yields an
        // unregistered family, or null (EnumMap.get accepts null), the lookup is null and the
        // exception below is thrown.
        Function<ChatModelConfig, ChatModel> builder = BUILDERS.get(family);
        if (builder == null) {
            throw new IllegalStateException("Unsupported chat model family: " + family);
        }
        return builder.apply(config);
    }

    private static ChatModel createOciGenericModel(ChatModelConfig config) {
        OciGenAiChatModel.Builder builder =
                OciGenAiChatModel.builder()
                        .modelName(config.getModelName())
                        .compartmentId(config.getCompartmentId());

        builder.authProvider(OciAuthUtils.resolveAuthProvider(config));
        builder.servingType(ServingType.fromExternal(config.getServingType()).toOciServingType());
        return builder.build();
    }

    private static ChatModel createOciCohereModel(ChatModelConfig config) {
        OciGenAiCohereChatModel.Builder builder =
                OciGenAiCohereChatModel.builder()
                        .modelName(config.getModelName())
                        .compartmentId(config.getCompartmentId());
        builder.authProvider(OciAuthUtils.resolveAuthProvider(config));
        builder.servingType(ServingType.fromExternal(config.getServingType()).toOciServingType());
        return builder.build();
    }
}
