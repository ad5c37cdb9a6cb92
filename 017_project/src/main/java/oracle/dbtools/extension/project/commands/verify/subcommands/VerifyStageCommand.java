/*
 * Handles the verify stage subcommand by resolving the project root, applying the debug and
 * verbose options from the parsed command, and obtaining the VerifyEngine singleton. Any exception
 * is reported as a formatted processing error, and the full stack trace is written to the script
 * context only when debug mode is on.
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

public class VerifyStageCommand implements CommandInterface 
{

    /**
     * Project root captured on each run; null before the first call.
     */
    Path root;
        
    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) 
    { 
        try {
            this.root = ProjectUtils.getProjectRootFolder();
            // Sets the flags that the error handler's isDebug check reads.
            ProjectConfig.setupDebugVerbose(parsedCommand);
            
            VerifyEngine.getInstance();
               
        } catch (Exception e)
        {
            GeneralMessages.errorMessage( ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
            if (ProjectConfig.isDebug() ) {
                ctx.writeln("DEBUG:");
                ctx.writeln(Throwables.getStackTraceAsString(e));
            }
        }
    }

}
