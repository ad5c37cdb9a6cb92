package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET SQLFORMAT: the formatter query results are printed with (context property
 * {@link ScriptRunnerContext#SQL_FORMAT}, a type of {@link FormatRegistry} such as csv, json,
 * json-formatted, delimited, insert, html, text; the words after SET are kept as a String[] in
 * {@link ScriptRunnerContext#SQL_FORMAT_FULL} for the formatter's own options). SET SQLFORMAT
 * alone or DEFAULT goes back to the SQL*Plus style table. SHOW SQLFORMAT prints the format.
 *
 * <pre>
 * SET SQLFORMAT [DEFAULT | format [option]...]
 * SHOW SQLFORMAT
 * </pre>
 */
public final class SetSqlFormat extends CommandListener {

    private static final String NAME = "sqlformat"; //$NON-NLS-1$

    public SetSqlFormat() {
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // The same word splitting as SET LOADFORMAT: quotes are removed and a closing ';' is
        // dropped.
        List<String> args = SetLoadFormat.words(cmd.getSql());
        if (args.size() < 2 || !NAME.equalsIgnoreCase(args.get(1))) {
            return false;
        }
        String verb = args.get(0).toLowerCase(Locale.US);
        if (SetLoadFormat.isShow(verb)) {
            Object format = ctx.getProperty(ScriptRunnerContext.SQL_FORMAT);
            // Any non-String value, null included, shows as DEFAULT.
            ctx.write(NAME + " " + (format instanceof String ? format : "DEFAULT") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return true;
        }
        if (!"set".equals(verb)) { //$NON-NLS-1$
            return false;
        }
        // SET SQLFORMAT with no format means DEFAULT.
        String format = args.size() > 2 ? args.get(2) : "default"; //$NON-NLS-1$
        if ("default".equalsIgnoreCase(format)) { //$NON-NLS-1$
            // Both properties are cleared so that the options of an earlier format do not stay
            // behind.
            ctx.putProperty(ScriptRunnerContext.SQL_FORMAT, null);
            ctx.putProperty(ScriptRunnerContext.SQL_FORMAT_FULL, null);
        } else if (FormatRegistry.getFormatter(format) != null) {
            ctx.putProperty(ScriptRunnerContext.SQL_FORMAT, format.toLowerCase(Locale.US));
            // The words are kept from the command name on: "set sqlformat delimited |" stores
            // {"sqlformat", "delimited", "|"}.
            ctx.putProperty(ScriptRunnerContext.SQL_FORMAT_FULL, args.subList(1, args.size()).toArray(new String[0]));
        } else {
            // An unknown format leaves the current settings as they were. The command still counts
            // as handled.
            ctx.write("SQLFORMAT: unknown format " + format + "; use DEFAULT or one of " //$NON-NLS-1$ //$NON-NLS-2$
                    + String.join(", ", FormatRegistry.getTypes()).toLowerCase(Locale.US) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return true;
    }
}
