/*
 * Runs the verify snapshot subcommand: it resolves the project root, applies the debug and verbose
 * options parsed from the command, then asks the shared VerifyEngine singleton to run its
 * "VerifySnapshot" service. Service messages are reported against the current working project root
 * only in verbose mode. Any exception becomes a formatted processing-error message, with the stack
 * trace written to the script context when verbose is on.
 */
package oracle.dbtools.extension.project.commands.verify.subcommands;

import com.google.common.base.Throwables;

import java.nio.file.Path;
import java.sql.Connection;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.core.verify.VerifyEngine;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * This class provides support for the project verify snapshot command
 */
public class VerifySnapshotCommand implements CommandInterface 
{

    /**
     * Project root resolved at the start of each run; it stays null until run is first called.
     */
    Path root;

    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand)
    {
        try {
            this.root = ProjectUtils.getProjectRootFolder();
            // Options must be applied before the isVerbose checks below read them.
            ProjectConfig.setupDebugVerbose(parsedCommand);

            VerifyEngine verifyEngine = VerifyEngine.getInstance();
            verifyEngine.runService( "VerifySnapshot",  null);
            
            if( ProjectConfig.isVerbose()) 
                verifyEngine.reportServiceMessages("VerifySnapshot", ProjectConfig.getCurrentWorkingProjectRoot());
        } catch (Exception e)
        {
            GeneralMessages.errorMessage( ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
            
            if (ProjectConfig.isVerbose() ) {
                ctx.writeln("DEBUG:");
                ctx.writeln(Throwables.getStackTraceAsString(e));
            }
        }
    }
    


}
