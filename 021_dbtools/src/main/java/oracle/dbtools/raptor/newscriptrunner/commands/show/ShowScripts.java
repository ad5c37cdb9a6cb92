/*
 * Implements SHOW SCRIPTS. It prints the running script stack, taken from the
 * "script.runner.appinfo.arraylist" context property, as an indented tree. indentTree builds each
 * line's prefix from the entry's position.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.utils.PlatformUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.CommandsHelp;

public class ShowScripts implements IShowCommand {
    private static final String[] ALIASES = new String[] { "scripts" };

    @Override
    public String[] getShowAliases() {
        return ALIASES;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.raptor.newscriptrunner.commands.ITopLevelCommand#getHelp()
     */
    public String getHelp() {
        return CommandsHelp.getString("SCRIPTS");
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        if (ctx == null)
            return true;

        // Absent or non-list values behave as an empty stack.
        Object stackObj = ctx.getProperty("script.runner.appinfo.arraylist");
        int depth = 1;
        Object d = ctx.getProperty("script.runner.script_depth");
        if (d instanceof Integer) {
            depth = ((Integer) d).intValue();
        }
        List<String> stack = new ArrayList<String>();
        // The list is copied so the context's list is never touched. Its elements are assumed to
        // be strings.
        if (stackObj instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<String> raw = (List<String>) stackObj;
            stack.addAll(raw);
        }
        // A tree is printed only with a non-empty stack and a depth above 1.
        if (!stack.isEmpty() && depth > 1) { // not top level we have a
                                             // stack/tree
            ctx.write("scripts\n");
            for (int i = 0; i < stack.size(); i++) {
                String name = stack.get(i);
                String prefix = indentTree(i, stack.size());
                ctx.write(prefix + name + "\n");
            }
            return true;
        } else {
            ctx.write("No script is currently active\n");
            return true;
        }
    }

    /**
     * Indents four spaces per index and marks the last entry with a corner glyph. Windows uses
     * ASCII glyphs. For example, with 3 entries, index 2 gets eight spaces and a corner.
     */
    private String indentTree(int index, int total) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < index; i++) {
            sb.append("    ");
        }
        boolean last = index == total - 1;
        if (PlatformUtils.isWindows()) {
            sb.append(last ? "\\-- " : "|-- ");
        } else {
            sb.append(last ? "\u2514\u2500\u2500 " : "\u251c\u2500\u2500 ");
        }
        return sb.toString();
    }

    @Override
    public boolean needsDatabase() {
        return false;
    }

    @Override
    public boolean inShowAll() {
        return false;
    }

}
