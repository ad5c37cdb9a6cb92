/*
 * Implements TOSUB, which copies the value of a character-typed bind variable into a substitution
 * variable. A command of the form TOSUB name=:bind is checked against a pattern, the bind is
 * looked up in the context's variable map, and the substitution variable is stored uppercased with
 * type VARCHAR2. Any malformed input or non-character bind prints the help text instead.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;

public class ToSub extends CommandListener implements IHelp {
	public String getCommand(){
		return "TOSUB";
	}
	public String getHelp() {
		return CommandsHelp.getString(getCommand());
	}
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TOD_SUB_DESCRIPTION");
	}
	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {
		// Only the TOSUB subtype is processed, but the method returns true for every command it is
		// given.
		if (cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_TOSUB)) {
			String start = cmd.getSql().trim();
		
			// A bare "TOSUB" is five characters long, so anything that short gets the help text.
			if (start.length() <= 5) { //TOSUB [ ] = [ ]
				ctx.write(getHelp());
				return true;
			}
	
			if (!start.toUpperCase(Locale.US).matches("TOSUB[ \t][^=][^=]*=:[^:][^:]*$" )) {
				ctx.write(getHelp());
				return true;
			}
			// For "TOSUB v=:b" the split gives "v" and ":b"; substring(1) drops the colon so the
			// bind is looked up as "B".
			String[] subBind = start.substring(5).trim().split("=");
		    Bind b = ctx.getVarMap().get(subBind[1].substring(1).toUpperCase(Locale.US));
		    // Only binds whose type name contains CHAR are copied; a missing bind or another type
		    // prints help.
		    if (b == null || b.getType().toUpperCase( ).indexOf("CHAR") <= -1) {
		    	ctx.write(getHelp());
		    }
		    else  {
		    	String val = b.getValue();
		    	// A null bind value is stored as an empty string.
		    	if (val == null) {
		    		val = "";
		    	}
		    	ctx.getMap().put(subBind[0].toUpperCase(Locale.US),val);
		    	ctx.getSubVarTypeMap().put(subBind[0].toUpperCase(Locale.US),"VARCHAR2");
		    }
		}
		return true;
	}
	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {
	}
	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx,
			ISQLCommand cmd) {
				
	}
}
