/*
 * Stores one setting from the name and value options, writes the user settings and reports
 * success. It then warns if isEmitSchemaAndSubstituteSchemaCompatible reports the saved settings
 * as incompatible. Any exception is reported as PROJECT_ERROR and passed to debugException.
 */
package oracle.dbtools.extension.project.commands.config.subcommand;

import java.sql.Connection;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigSetCommand implements CommandInterface {
    @Override
    public void run(
        Connection conn,
        ScriptRunnerContext ctx,
        ISQLCommand cmd,
        ParsedCommand parsedCommand
    ) {
        try {
            // configure ctx and handlers for debugging
            ProjectConfig.setupDebugVerbose(parsedCommand);
            String name = (String) parsedCommand.getOptionValue(ProjectOptions.Options.NAME);
            String value = (String) parsedCommand.getOptionValue(ProjectOptions.Options.VALUE);
            // saveValue must run before writeUserSettings so that the write includes the new
            // value; this method does no check of its own on name or value.
            ProjectSettings.saveValue(name, value);
            ProjectSettings.writeUserSettings();
            GeneralMessages.verboseMessage(
                    ProjectMessages.format(
                            "CONFIG_SETTING_UPDATED",
                            name
                    )
            );
            GeneralMessages.successMessage(
                    ProjectMessages.format(
                            "PROJECT_SUCCESS"
                    )
            );
            // The compatibility check runs after the write, so an incompatible combination is
            // still saved and only produces a warning after the success message.
            if (!ProjectUtils.isEmitSchemaAndSubstituteSchemaCompatible()) {
                GeneralMessages.warnMessage(ProjectMessages.getString(
                        "EMIT_SUBSTITUTE_SCHEMAS_INCOMPATIBLE"
                ));
            }
        } catch (Exception e) {
            GeneralMessages.errorMessage(
                ProjectMessages.format(
                    "PROJECT_ERROR",
                    e.getMessage()
                )
            );
            GeneralMessages.debugException(e);
        }
    }
}
