/*
 * Runs the project export command. It first confirms that a project root folder exists. It then
 * reads the objects, schemas, thread count and list flag from the parsed command and passes them
 * to an Export instance, but only when the emit-schema and substitute-schema settings are
 * compatible. If the cause of a failure is an OracleDatabaseException, the report shows the
 * failing SQL and the first line of its message; any other failure is reported whole. Whatever the
 * outcome, the finally block stops the spinning wheel, flushes output and waits one wheel step.
 */
package oracle.dbtools.extension.project.commands.export;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.commands.stage.RdbmsSchemaDiffManager;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.util.SpinningWheel;
import oracle.jdbc.OracleDatabaseException;

public class ExportCommand implements CommandInterface {

    private final boolean debug = false;
    private final boolean traceQueries = false;

    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        // Debug and verbose settings are read from the command first, so the debug message below
        // already reflects them.
        try {ProjectConfig.setupDebugVerbose(parsedCommand);
        // first check if we are in a project folder
        Path root = ProjectUtils.getProjectRootFolder();
        // A null root means no project folder was found, so only a message is written; the finally
        // block still runs.
        if (null == root) {
            Report.writeln(ctx, ExportMessages.getString(ExportMessages.EXPORT_PROJECT_NOT_IDENTIFIED));
            return;
        }

        // allow user to press ^C to cancel the export
        ctx.isInterruptible();
        ctx.setInterruptible(true);

        // gather args
        List<String> objects = Objects.requireNonNullElse((LinkedList<String>)parsedCommand.getOptionValue(ProjectOptions.Options.OBJECTS), new LinkedList<>());
        // Missing options fall back to empty lists, so Export never receives null lists; the casts
        // rely on the parser storing these values as LinkedList.
        List<String> schemas = Objects.requireNonNullElse((LinkedList<String>)parsedCommand.getOptionValue(ProjectOptions.Options.SCHEMAS), new LinkedList<>());
        // When no thread count is given, the export uses 5 threads.
        Integer threads = Objects.requireNonNullElse((Integer)parsedCommand.getOptionValue(ProjectOptions.Options.THREADS), 5);
        boolean list = parsedCommand.isFlagSet(ProjectOptions.Options.LIST);
        GeneralMessages.debugMessage(ProjectMessages.format("PROJECT_EXPORT", list, objects, schemas, threads, ProjectConfig.isDebug(), ProjectConfig.isVerbose()));
        
        // Flushing here makes pending output appear before the export starts writing.
        ctx.getOutputStream().flush();

        if(ProjectUtils.isEmitSchemaAndSubstituteSchemaCompatible()){
            Export export = new Export(ctx, schemas, objects, threads, list);
            export.export();
        } else{
            // When the settings are incompatible, only this error is printed and nothing is
            // exported.
            GeneralMessages.errorMessage(ProjectMessages.getString("EMIT_SUBSTITUTE_SCHEMAS_INCOMPATIBLE"));
        }
        } catch (Throwable t) {
            // The cause is inspected rather than the throwable itself, so a database error only
            // gets the short report when it arrives wrapped.
            Throwable e = t.getCause();
            if (e instanceof OracleDatabaseException) {
                OracleDatabaseException ode = (OracleDatabaseException) e;
                String message = "*** Failed to run " + ode.getSql() + "\n";
                String msg = ode.getMessage();
                // Only the first line is kept, so "ORA-00942: table or view does not exist\nmore"
                // becomes "ORA-00942: table or view does not exist"; a newline at index 0 leaves
                // the message unchanged.
                int nlPos = msg.indexOf("\n");
                if (0 < nlPos) {
                    msg = msg.substring(0, nlPos);
                }
                message += "*** " + msg;
                Report.error(ctx, message);
            } else {
                Report.error(ctx, t, "");
            }
        } finally {
            // remove spinning wheel
            SpinningWheel.stop();
            // A failed flush is ignored so that the remaining cleanup still runs.
            try {
                ctx.getOutputStream().flush();
            } catch (Exception e) {
            }
            // let spinning wheel finish
            try {
                // An interrupted wait is ignored, so the method returns normally.
                Thread.sleep(SpinningWheel.step);
            } catch (InterruptedException e1) {
            }
        }
    }
    
    /**
     * Static, so callers can ask whether the project is an RDBMS diff project without creating a
     * command.
     */
    public static boolean isRdbmsDiffProject() {
        return RdbmsSchemaDiffManager.isRdbmsDiffProject();
    }

}
