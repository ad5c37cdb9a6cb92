/*
 * Creates a custom file for the stage step of the current project. It confirms there is a project
 * root, reads the file-name and changelog options, and passes them with the context to
 * StageCustomizationService. It then reports the branch, any invalid-changelog flag and success
 * through GeneralMessages, and turns known checked failures into a single processing error.
 */
package oracle.dbtools.extension.project.commands.stage.subcommands;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.sql.Connection;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.application.StageCustomizationRequest;
import oracle.dbtools.extension.project.commands.stage.application.StageCustomizationService;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogRowExistsException;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class AddCustomCommand implements CommandInterface {

    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand command) {
        var root = ProjectConfig.getCurrentWorkingProjectRoot();
        // Without a project root no request can be built, so the command reports the problem and
        // returns before reading any option.
        if (root == null) {
            GeneralMessages.errorMessage(ProjectMessages.format("PROCESSING_ERROR", "Not in project Directory"));
            return;
        }
        try {
            // Called first inside the try, ahead of every verboseMessage call below.
            ProjectConfig.setupDebugVerbose(command);

            // Both option values are cast to String and passed unchanged into the request, so a
            // missing option reaches the service as null.
            var FILE_NAME = (String) command.getOptionValue(ProjectOptions.Options.FILE_NAME);
            var CHANGELOG = (String) command.getOptionValue(ProjectOptions.Options.CHANGELOG);

            GeneralMessages.verboseMessage(StageMessages.format("ADD_CUSTOM_COMMAND", FILE_NAME));
            var stageCustomizationService = new StageCustomizationService();
            var result = stageCustomizationService.createCustomFile(
                    new StageCustomizationRequest(root, ctx, FILE_NAME, CHANGELOG));
            GeneralMessages.verboseMessage(StageMessages.format("CURRENT_BRANCH", result.currentBranch()));
            // An invalid code changelog only prints an error here; execution still continues to
            // the success messages.
            if (result.invalidCodeChangelog()) {
                GeneralMessages.errorMessage(StageMessages.get("INVALID_ADD_CUSTOM"));
            }
            GeneralMessages.verboseMessage(StageMessages.format("CUSTOM_FILE_CREATED", FILE_NAME));
            GeneralMessages.successMessage(StageMessages.get("PROCESS_SUCCESS"));
        } catch (ProjectSettingsException | IOException | StageProcessException | CreateFileException
                | ChangeLogServiceException | ChangeLogRowExistsException e) {
            // Each listed checked exception produces the same processing-error message, and the
            // full stack trace goes out only as a debug message.
            GeneralMessages.errorMessage(ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
            GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));

        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag so callers can still see the interruption; no
            // message is printed in this case.
            Thread.currentThread().interrupt();
        }
    }
 
}
