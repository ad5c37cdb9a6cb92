/*
 * Runs the project stage command. It finds the project root, makes sure a database connection
 * exists and checks that the schema emit and substitution settings are compatible. It then passes
 * the work to StageOrchestrationService along with the branch name and no-resort options.
 * Afterwards it prints dropped objects in verbose mode, a table of failed entries, a success line
 * and any uncommitted Git changes. Every exception and any OutOfMemoryError is caught and reported
 * through handleThrowable, so none of them reaches the script runner.
 */
package oracle.dbtools.extension.project.commands.stage;

import com.google.common.base.Throwables;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.commands.stage.application.StageEntryReport;
import oracle.dbtools.extension.project.commands.stage.application.StageOrchestrationService;
import oracle.dbtools.extension.project.commands.stage.application.StageRequest;
import oracle.dbtools.extension.project.commands.stage.application.StageResult;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectConnectionException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.extension.project.core.utils.GitUtils;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

import org.eclipse.jgit.api.Git;

public class StageCommand implements CommandInterface {

    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand command) {

        try {
            // Debug and verbose flags are set from the parsed options first, because later output
            // checks ProjectConfig.isVerbose and isDebug.
            ProjectConfig.setupDebugVerbose(command);
            Path root = ProjectUtils.getProjectRootFolder();

            // Staging uses the connection this helper returns, either the current one or one it
            // opens automatically. An empty result becomes a ProjectConnectionException, which the
            // catch below handles.
            Connection conn2 = ProjectUtils.displayErrorMessageForConnectionStatusOrConnectAutomatically(ctx,
                    ProjectConfig.isVerbose()).orElse(null);
            if (conn2 == null) {
                throw new ProjectConnectionException(ProjectMessages.getString("NO_CONNECTION"));
            }

            if (ProjectUtils.isEmitSchemaAndSubstituteSchemaCompatible()) {
                GeneralMessages.verboseMessage("");
                GeneralMessages.verboseMessage(StageMessages.get("STAGE_RUN_BEGIN_MESSAGE"));

                StageOrchestrationService stageOrchestrationService = new StageOrchestrationService();
                StageResult result = stageOrchestrationService.stage(
                        new StageRequest(root, conn2, ctx, (String) command.getOptionValue(ProjectOptions.Options.BRANCH_NAME),
                                (Boolean) command.getOptionValue(ProjectOptions.Options.NO_RESORT)));

                GeneralMessages.generalMessage("");
                GeneralMessages.verboseMessage(
                        StageMessages.format("STAGE_RUN_END_MESSAGE", result.branch()));

                List<StageEntryReport> errors = result.errors();
                List<StageEntryReport> drops = result.drops();

                // Dropped objects are listed only in verbose mode, each on one tab-separated line
                // of file name, object type and object name.
                if (ProjectConfig.isVerbose() && drops != null && !drops.isEmpty()) {
                    GeneralMessages.warnMessage(StageMessages.get("DROP_CHANGES"));
                    for (StageEntryReport report : drops) {
                        ctx.write(report.destFileName());
                        ctx.write("\t" + report.objectType());
                        ctx.writeln("\t" + report.objectName());
                    }
                }

                if (errors != null && !errors.isEmpty()) {
                    GeneralMessages.errorMessage(StageMessages.get("BAD_SRC_FILES"));
                    // The heading gains an ERROR column only in debug mode, matching the extra
                    // errMessage field added to each row below.
                    String heading = "OBJECT_TYPE" + "\t" + "OBJECT_NAME" + "\t" + "FILENAME";
                    if (ProjectConfig.isDebug()) {
                        heading = heading + "\t" + "ERROR";
                    }

                    GeneralMessages.generalMessage(ConsoleColors.YELLOW, heading);
                    for (StageEntryReport report : errors) {
                        String message = report.objectType() + "\t" + report.objectName() + "\t" + report.destFileName();
                        if (ProjectConfig.isDebug()) {
                            message = message + "\t" + report.errMessage();
                        }

                        // An exception message, when present, goes on its own line beneath the
                        // row.
                        if (report.exceptionMessage() != null) {
                            message = message + '\n' + report.exceptionMessage();
                        }
                        GeneralMessages.generalMessage(ConsoleColors.YELLOW, message);
                    }
                }

                GeneralMessages.generalMessage("");
                // The success line is printed after the error table whether or not any errors were
                // listed.
                GeneralMessages.successMessage(StageMessages.get("STAGE_SUCCESS"));
                GeneralMessages.generalMessage("");
                // A null Git from findGitRepo is allowed in try-with-resources and is simply
                // skipped. Otherwise the repository is closed after the uncommitted changes are
                // shown.
                try (Git git = GitUtils.findGitRepo(root.toFile())) {
                    if (git != null) {
                        GitUtils.displayUncommited(git.getRepository(), root.toString(), ctx);
                    }
                }
            } else {
                GeneralMessages.errorMessage(ProjectMessages.getString("EMIT_SUBSTITUTE_SCHEMAS_INCOMPATIBLE"));
            }
        } catch (OutOfMemoryError e) {
            handleThrowable(ctx, e);
        } catch (Exception e) {
            // Restores the interrupt flag that is cleared when InterruptedException is thrown, so
            // code further up the stack can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            handleThrowable(ctx, e);
        }
    }

    private void handleThrowable(ScriptRunnerContext ctx, Throwable e) {
        // The processing error is shown only while the context has a current connection, and it
        // uses the cause's message over the wrapper's when a cause exists.
        if (ctx.getCurrentConnection() != null) {
            GeneralMessages.errorMessage(ProjectMessages.format("PROCESSING_ERROR",
                    e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
        }
        // For OutOfMemoryError, only a fixed debug line is written instead of building the full
        // stack trace string.
        if (e instanceof OutOfMemoryError) {
            GeneralMessages.debugMessage("Stage command failed with OutOfMemoryError");
        } else {
            GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
        }
    }

}
