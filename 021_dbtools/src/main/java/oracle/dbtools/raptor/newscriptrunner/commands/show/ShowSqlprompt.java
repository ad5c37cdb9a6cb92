/*
 * Implements SHOW SQLPROMPT, printing the current prompt in quotes. As an IStoreCommand it also
 * gives the SET command text that recreates the prompt. It is included in SHOW ALL.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.IStoreCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.StoreRegistry;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * 
 * SHOW SQLPROMPT
 *
 */
@Restricted(level = Restricted.Level.R4)
public class ShowSqlprompt implements IShowCommand,IStoreCommand {
	
	/**
	 * Every prefix from "sqlp" to "sqlprompt" is listed explicitly, so each abbreviation matches
	 * as an alias.
	 */
	private final static String[] SHOWSQLPROMPT = new String[] { "sqlp","sqlpr","sqlpro","sqlprom","sqlpromp","sqlprompt" };

	@Override
	public String[] getShowAliases() {
		return SHOWSQLPROMPT;
	}

	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		return doShowSqlPrompt(conn,ctx,cmd);
	}

	@Override
	public boolean needsDatabase() {
		return false;
	}

	@Override
	public boolean inShowAll() {
		return true;
	}
	
	private boolean doShowSqlPrompt(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		if(ctx.getPrompt()!=null) { //may not be defined yet
			// The prompt is passed as argument {0}, so quote characters in it are not read as
			// pattern syntax. A space follows it inside the quotes.
			String message       = "sqlprompt \"{0} \"";
			ctx.write(MessageFormat.format(message, ctx.getPrompt()) + "\n");
			return true;
		}
		// Returns false, printing nothing, while no prompt is set.
		return false;
	}

	@Override
	public String getStoreCommand(ScriptRunnerContext ctx) {
		// The prompt is wrapped in double quotes. A null prompt becomes the text null.
		return StoreRegistry.getCommand("sqlprompt", "\""+ctx.getPrompt()+"\"");
	}

}
