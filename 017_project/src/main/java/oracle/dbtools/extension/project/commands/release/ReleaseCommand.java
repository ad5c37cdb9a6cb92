/*
 * Runs the project release command: it reads the version and the include and exclude lists from
 * the parsed command, checks that a project root is found and that the staged format is not sql,
 * resolves a tag author from the connection, and passes everything to ReleaseApplicationService in
 * one ReleaseRequest. After a successful release it stores the version as lastReleaseVersion.
 * Every exception is caught in run and shown as a processing error, with the stack trace in debug
 * output, so nothing propagates to the caller.
 */
package oracle.dbtools.extension.project.commands.release;

import com.google.common.base.Throwables;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.commands.release.application.ReleaseApplicationService;
import oracle.dbtools.extension.project.commands.release.application.ReleaseRequest;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ReleaseProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ReleaseCommand implements CommandInterface {

    @Override
    public void run(final Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd, final ParsedCommand command) {

        final String VERSION = (String) command.getOptionValue(ProjectOptions.Options.VERSION);
        final List<String> INCLUDE = (List<String>) command.getOptionValue(ProjectOptions.Options.INCLUDE);
        final List<String> EXCLUDE = (List<String>) command.getOptionValue(ProjectOptions.Options.EXCLUDE);

        try {
            ProjectConfig.setupDebugVerbose(command);
            // Without an identified project the command prints a notice and returns before any
            // release work.
            Path root = ProjectConfig.getCurrentWorkingProjectRoot();
            if (root == null) {
                ctx.writeln(ProjectMessages.get("PROJECT_NOT_IDENTIFIED"));
                return;
            }
            if (ProjectConfig.isVerbose()) {
                ctx.writeln(ReleaseMessages.format(ReleaseMessages.RELEASE_RUN_MESSAGE, VERSION) + System.lineSeparator());
            }

            // Releases are refused when generated output is sql; the exception is caught below and
            // shown as a processing error.
            if (ProjectSettings.getSettingAsString("stage.generatedFormat").equals("sql")) {
                throw new ReleaseProcessException(ReleaseMessages.getString(ReleaseMessages.RELEASE_NOT_SUPPORTED));
            }

            ReleaseApplicationService releaseApplicationService = new ReleaseApplicationService();
            String tagAuthor = resolveTagAuthor(conn);
            releaseApplicationService.release(new ReleaseRequest(root, ctx, VERSION, tagAuthor, INCLUDE, EXCLUDE));

            // Reached only when release returns normally; any exception skips this step, so a
            // failed release does not update the stored version.
            ProjectSettings.saveValue("lastReleaseVersion", VERSION, "STRING");

            GeneralMessages.successMessage(ReleaseMessages.get(ReleaseMessages.PROCESS_SUCCESS));
        } catch (Exception e) {
            GeneralMessages.errorMessage(ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
            GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Prefers the connection's current schema, then the metadata user name with everything from
     * the first @ removed; blank values count as absent. A null connection, or no usable name from
     * either source, ends in ReleaseProcessException.
     */
    private String resolveTagAuthor(final Connection connection) throws ReleaseProcessException {
        if (connection == null) {
            throw new ReleaseProcessException(ReleaseMessages.get(ReleaseMessages.RELEASE_TAG_AUTHOR_RESOLUTION_ERROR));
        }

        try {
            // A SQLException here is swallowed so the user-name lookup below is still tried.
            String schema = normalize(connection.getSchema());
            if (schema != null) {
                return schema;
            }
        } catch (SQLException ignored) {
        }

        try {
            String user = normalize(connection.getMetaData().getUserName());
            if (user == null) {
                throw new ReleaseProcessException(ReleaseMessages.get(ReleaseMessages.RELEASE_TAG_AUTHOR_RESOLUTION_ERROR));
            }
            int atIndex = user.indexOf('@');
            // The cut applies only when @ comes after the first character: scott@db1 gives scott,
            // while @db1 is returned whole.
            return atIndex > 0 ? user.substring(0, atIndex) : user;
        } catch (SQLException ignored) {
            throw new ReleaseProcessException(ReleaseMessages.get(ReleaseMessages.RELEASE_TAG_AUTHOR_RESOLUTION_ERROR));
        }
    }

    /**
     * Trims the value and maps null, empty or whitespace-only text to null, so callers need only a
     * null check.
     */
    private String normalize(final String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

}
