/*
 * Implements SHOW LEVEL. It reports the current script nesting depth and the current source
 * reference, or says no script is active. The depth comes from the "script.runner.script_depth"
 * context property and defaults to 1.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.CommandsHelp;

/**
 * Show Level implmentation
 */
public class ShowLevel implements IShowCommand {
    private static final String[] ALIASES = new String[] { "level" };
    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand#getShowAliases()
     */
    @Override
    public String[] getShowAliases() {
        return ALIASES;
    }

    /* (non-Javadoc)
	 * @see oracle.dbtools.raptor.newscriptrunner.commands.ITopLevelCommand#getHelp()
	 */
	public String getHelp() {
		return CommandsHelp.getString("LEVEL");
	}

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand#handleShow(java.sql.Connection, oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext, oracle.dbtools.raptor.newscriptrunner.ISQLCommand)
     */
    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // A missing or non-Integer depth value leaves depth at 1, which counts as no active
        // script.
        Object d = ctx.getProperty("script.runner.script_depth");
        int depth = 1;
        if (d instanceof Integer) {
            depth = ((Integer) d).intValue();
        }
        // Depth is reported only outside the top level and at a depth above 1. For example,
        // running inside one nested script with depth 2 prints "depth: 2".
        if (ctx != null && !ctx.getTopLevel() && depth > 1) {
            String src = ctx.getSourceRef();
            ctx.write("depth: " + depth + "\n");
            // The "current:" line is shown only when the source reference is non-empty.
            if (src != null && !src.isEmpty())
                ctx.write("current: " + src + "\n");
            return true;
        } else {
            // Both branches return true, so this command always counts as handled.
            ctx.write("No script is currently active\n");
            return true;
        }
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand#needsDatabase()
     */
    @Override
    public boolean needsDatabase() {
        return false;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand#inShowAll()
     */
    @Override
    public boolean inShowAll() {
        return false;
    }

}
