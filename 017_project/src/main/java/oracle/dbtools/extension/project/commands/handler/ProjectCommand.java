/*
 * Receives each parsed project command and routes it to the matching CommandHandler entry point.
 * It first sets debug and verbose modes, echoes the arguments under DEBUG, and loads system
 * settings. INIT is dispatched at once. Other commands first pass a project root lookup and user
 * settings load (skipped for DEPLOY), a version check and Format.init. Exceptions from any step
 * are printed, not thrown.
 */
package oracle.dbtools.extension.project.commands.handler;

import com.google.common.base.Throwables;

import java.sql.Connection;

import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.Format;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class ProjectCommand extends ParsedCommandListener {

	@Override
	protected  boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
			ParsedCommand parsedCommand) {
		// The id is compared by reference against Commands constants, so only those enum values
		// match a branch.
		Id command = parsedCommand.getType().getId();
		ProjectConfig.setupDebugVerbose(parsedCommand);
		if (parsedCommand.isFlagSet(ProjectOptions.Options.DEBUG)) {
			ProjectUtils.displayArgs(ctx, parsedCommand);
		}

		try {
			ProjectSettings.loadSystemSettings();			
			if(command == Commands.INIT) {
				CommandHandler.InitCommand(conn, ctx, cmd, parsedCommand);
			} 
			else {
				// DEPLOY skips both calls; every other non-INIT command looks up the project root,
				// whose return value is unused here, and loads user settings.
				if (command != Commands.DEPLOY) {
					ProjectUtils.getProjectRootFolder();
					ProjectSettings.loadUserSettings();
				}
				// Only SET with NAME exactly sqlcl.version bypasses checkVersion; SET with any
				// other NAME is still checked.
				if((command == Commands.SET) && (parsedCommand.getOptionValue(ProjectOptions.Options.NAME).equals("sqlcl.version"))) {
					// setting sqlcl.version skips the version check
				}
				else {
					ProjectConfig.checkVersion();
				}
				// Passes true only for VERIFY and false for every other command that reaches here.
				Format.init(command == Commands.VERIFY);
				if (command == Commands.EXPORT) {
					CommandHandler.ExportCommand(conn, ctx, cmd, parsedCommand);
				}else if (command == Commands.CONFIG) {
					CommandHandler.ConfigCommand(conn, ctx, cmd, parsedCommand);
				}		
				else if (command == Commands.SET) {
					CommandHandler.ConfigSetCommand(conn, ctx, cmd, parsedCommand);
				}		
				else if (command == Commands.DELETE) {
					CommandHandler.ConfigDeleteCommand(conn, ctx, cmd, parsedCommand);
				}		
				else if(command == Commands.STAGE) {
					CommandHandler.StageCommand(conn, ctx, cmd, parsedCommand);
				}else if(command == Commands.ADD_CUSTOM) {
					CommandHandler.AddCustomCommand(conn, ctx, cmd, parsedCommand);
				}else if (command == Commands.SNAPSHOT) {
					CommandHandler.VerifySnapShotCommand(conn, ctx, cmd, parsedCommand);
				}else if (command == Commands.VERIFY_STAGE) {
					CommandHandler.VerifyStageCommand(conn, ctx, cmd, parsedCommand);
				}else if (command == Commands.VERIFY) {
					CommandHandler.VerifyCommand(conn, ctx, cmd, parsedCommand);
				}else if (command == Commands.RELEASE) {
					CommandHandler.ReleaseCommand(conn, ctx, cmd, parsedCommand);
				}else if (command == Commands.DEPLOY) {
					CommandHandler.DeployCommand(conn, ctx, cmd, parsedCommand);
				} 
				else if (command == Commands.DML_DIFF) {
					CommandHandler.DmlDiffCommand(conn, ctx, cmd, parsedCommand);
			
				} 
				else if (command == Commands.GEN_ARTIFACT) {
					CommandHandler.GenArtifactCommand(conn, ctx, cmd, parsedCommand);
				} 
				else
					return false;
			}
			// True after any dispatched command; an id with no branch, such as PROJECT itself,
			// returns false, but only after the root lookup and version check have run.
			return true;
		} catch (Exception e) {
			// A failure writes only the message to the context output, sends the stack trace to
			// debug output, and still returns true, so the command counts as handled.
			ctx.writeln(e.getMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		}

		return true;
	}

	@Override
	protected Type createType() {
		return ProjectType.commandType();
	}

	@Override
	public String getDescription() {
		return ProjectMessages.getString("PROJECT_CMD_DESC"); //$NON-NLS-1$
	}
}
