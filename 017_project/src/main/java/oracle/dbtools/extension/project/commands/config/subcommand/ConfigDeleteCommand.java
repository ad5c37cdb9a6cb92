/*
 * Deletes one setting from the user settings. If the named key is present with a non-null value,
 * it is removed, the settings are written back, and verbose and success messages follow; otherwise
 * CONFIG_NOT_FOUND is written to the context. Any exception, including one from writing, is
 * reported as PROJECT_ERROR, with its stack trace in debug output.
 */
package oracle.dbtools.extension.project.commands.config.subcommand;

import com.google.common.base.Throwables;

import java.sql.Connection;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigDeleteCommand implements CommandInterface {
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
            // A key that exists but maps to null is treated as not found, so it stays in the map
            // and the not-found message is printed.
            if (
                ProjectSettings.getUserConfigMap()
                    .get(name) != null
            ) {
                // The in-memory removal comes before writeUserSettings, so the written settings no
                // longer contain the key.
                ProjectSettings.getUserConfigMap().remove(name);
                ProjectSettings.writeUserSettings();
                GeneralMessages.verboseMessage(
                        ProjectMessages.format(
                                "CONFIG_SETTING_DELETED",
                                name
                        )
                );
                GeneralMessages.successMessage(
                        ProjectMessages.format(
                                "PROJECT_SUCCESS"
                        )
                );
                // Returning here limits the not-found message below to the missing-key case.
                return;
            }
            ctx.writeln(ProjectMessages.format("CONFIG_NOT_FOUND", name));
        } catch (Exception e) {
            GeneralMessages.errorMessage(
                ProjectMessages.format(
                    "PROJECT_ERROR",
                    e.getMessage()
                )
            );
            GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
        }
    }
}
