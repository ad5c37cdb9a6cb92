package oracle.dbtools.db;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The SQL*Plus-style result formatter that commands use to print a query's rows with the
 * session's settings (columns shrunk to the widest value, headings, feedback).
 */
public class SQLPLUSCmdFormatter extends ResultSetFormatter {

    /**
     * All formatting comes from ResultSetFormatter; this only binds it to a script context.
     */
    public SQLPLUSCmdFormatter(ScriptRunnerContext ctx) {
        super(ctx);
    }
}
