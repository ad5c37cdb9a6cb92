/*
 * Saves the chat model settings given on the command line. It reads the model name, compartment,
 * serving type and OCI config path options, takes the OCI profile from the session, builds a
 * ChatModelConfig and stores it through ModelsConfigManager, then prints a success message. Any
 * exception, whether from the casts, the builder, the model family inference or the save, is
 * caught and reported as an error message with the stack trace at debug level; a failure before
 * the save call stores nothing.
 */
package oracle.dbtools.extension.model.commands.config.subcommand;

import com.google.common.base.Throwables;

import java.sql.Connection;

import oracle.dbtools.extension.model.commands.config.ConfigMessages;
import oracle.dbtools.extension.model.core.config.ModelConfig;
import oracle.dbtools.extension.model.core.utils.ModelUtils;
import oracle.dbtools.extension.model.handler.ModelOptions;
import oracle.dbtools.extension.model.interfaces.ModelCommandInterface;
import oracle.dbtools.extension.model.messages.ModelMessages;
import oracle.dbtools.rag.core.config.ChatModelConfig;
import oracle.dbtools.rag.core.config.ModelsConfigManager;
import oracle.dbtools.rag.enums.ChatModelFamily;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * core model:config chat-model
 *
 */
@SuppressWarnings("unused")
public class ConfigChatModelCommand implements ModelCommandInterface {

    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        try {
            ModelConfig.setDebugVerboseProperties(parsedCommand);

            // Each option value is cast to String, so a value of another type throws
            // ClassCastException, which the catch below reports.
            String modelName = (String) parsedCommand.getOptionValue(ModelOptions.Options.MODEL_NAME);
            String compartmentId = (String) parsedCommand.getOptionValue(ModelOptions.Options.COMPARTMENT_ID);
            String servingType = (String) parsedCommand.getOptionValue(ModelOptions.Options.SERVING_TYPE);
            String ociConfigPath = (String) parsedCommand.getOptionValue(ModelOptions.Options.CONFIG_PATH);
            // The profile comes from the oci.profile.name session property, not from an option of
            // this command, and is null when the property is unset.
            String profileName = ctx.getStringProperty("oci.profile.name", null);

            // The auth mode follows the profile: a non-blank name selects PROFILE, while null, an
            // empty string or "   " selects INSTANCE_PRINCIPAL. The profile name is still stored
            // as given in both cases.
            ChatModelConfig modelConfig = ChatModelConfig.builder()
                    .authMode(profileName != null && !profileName.isBlank() ?
                            ChatModelConfig.AuthMode.PROFILE :
                            ChatModelConfig.AuthMode.INSTANCE_PRINCIPAL)
                    .profileName(profileName)
                    .configPath(ModelUtils.resolveOciConfigPath(ociConfigPath))
                    .compartmentId(compartmentId)
                    .chatModelFamily(ChatModelFamily.inferFromModelName(modelName))
                    .modelName(modelName)
                    .servingType(servingType)
                    .build();

            // The success message prints only after this save returns without throwing.
            ModelsConfigManager.saveChatModelConfig(modelConfig);

            ModelMessages.successMsg(ConfigMessages.get("CHAT_MODEL_CONFIGURED"));

        } 
        catch (Exception e) {
            ModelMessages.errorMsg(e.getMessage());
            ModelMessages.debugMsg(Throwables.getStackTraceAsString(e));
        }
    }
}
