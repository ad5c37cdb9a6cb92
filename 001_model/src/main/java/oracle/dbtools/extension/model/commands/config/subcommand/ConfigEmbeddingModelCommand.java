/*
 * Saves embedding model settings when the parsed command is the embedding-model subcommand. It
 * reads the model name, compartment, serving type and OCI config path options, takes the OCI
 * profile from the session, builds an EmbeddingOciModelConfig with the provider fixed to OCI,
 * stores it through ModelsConfigManager and prints a success message. Unlike the chat command, no
 * model family is inferred from the name. For any other command type the method returns without
 * saving or printing anything. Exceptions are caught and shown as an error message with the stack
 * trace at debug level.
 */
package oracle.dbtools.extension.model.commands.config.subcommand;

import com.google.common.base.Throwables;

import java.sql.Connection;

import oracle.dbtools.extension.model.commands.config.ConfigMessages;
import oracle.dbtools.extension.model.core.config.ModelConfig;
import oracle.dbtools.extension.model.core.utils.ModelUtils;
import oracle.dbtools.extension.model.handler.ModelCommands;
import oracle.dbtools.extension.model.handler.ModelOptions;
import oracle.dbtools.extension.model.interfaces.ModelCommandInterface;
import oracle.dbtools.extension.model.messages.ModelMessages;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;
import oracle.dbtools.rag.core.config.ModelsConfigManager;
import oracle.dbtools.rag.enums.EmbeddingProvider;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * core model:config embedding
 *
 */
@SuppressWarnings("unused")
public class ConfigEmbeddingModelCommand implements ModelCommandInterface {
    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        try {
            ModelConfig.setDebugVerboseProperties(parsedCommand);

            // Typed as the general EmbeddingModelConfig, but the only value ever assigned is the
            // OCI builder result below.
            EmbeddingModelConfig modelConfig = null;
            
            // Compares the parsed type's id with ModelCommands.EMBEDDING_MODEL, so reaching this
            // class through another command type silently does nothing.
            if(parsedCommand.getType().getId().equals(ModelCommands.EMBEDDING_MODEL)) {
                String modelName = (String) parsedCommand.getOptionValue(ModelOptions.Options.MODEL_NAME);
                String compartmentId = (String) parsedCommand.getOptionValue(ModelOptions.Options.COMPARTMENT_ID);
                String servingType = (String) parsedCommand.getOptionValue(ModelOptions.Options.SERVING_TYPE);
                String ociConfigPath = (String) parsedCommand.getOptionValue(ModelOptions.Options.CONFIG_PATH);
                // As with the chat model, the profile is read from the oci.profile.name session
                // property and defaults to null.
                String profileName = ctx.getStringProperty("oci.profile.name", null);

                // A non-blank profile selects PROFILE and anything else selects
                // INSTANCE_PRINCIPAL. The provider comes from EmbeddingProvider.OCI, so the saved
                // config always names OCI whatever model name is given.
                modelConfig = EmbeddingOciModelConfig.builder()
                    .authMode(profileName != null && !profileName.isBlank() ?
                            EmbeddingOciModelConfig.AuthMode.PROFILE :
                            EmbeddingOciModelConfig.AuthMode.INSTANCE_PRINCIPAL)
                    .profileName(profileName)
                    .configPath(ModelUtils.resolveOciConfigPath(ociConfigPath))
                    .compartmentId(compartmentId)
                    .modelName(modelName)
                    .servingType(servingType)
                    .modelProvider(EmbeddingProvider.OCI.modelProvider())
                    .build();

                ModelsConfigManager.saveEmbeddingModelConfig(modelConfig);

                // The confirmation prints only if the save above returned without throwing.
                ModelMessages.successMsg(ConfigMessages.get("EMBEDDING_MODEL_CONFIGURED"));
            }

        } 
        catch (Exception e) {
            ModelMessages.errorMsg(e.getMessage());
            ModelMessages.debugMsg(Throwables.getStackTraceAsString(e));
        }
    }
}
