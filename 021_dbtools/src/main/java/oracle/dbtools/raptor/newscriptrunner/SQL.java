/*
 * Executes one SQL command on the runner's connection and prints its outcome. run locks the
 * connection and chooses a PreparedStatement when the text has bind names, filled by the inherited
 * setBinds, or a plain Statement otherwise. A result set then goes to processResultSet, and an
 * update count goes to feedbackForUpdate, which builds its message through feedbackText,
 * objectFeedback and initCap from the command's sub type. A SQLException goes to handleException,
 * which records the error in the context and applies WHENEVER SQLERROR. Once the lock is held, the
 * finally block sets the timing, closes the statements and unlocks on every path.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.feedback.FeedbackNamespace;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.serveroutput.ServerOutputRuntimeSupport;
import oracle.jdbc.OracleConnection;

/**
 * Runs a SQL statement: queries print their rows through {@link ResultSetFormatter}, other
 * statements print SQL*Plus style feedback ("1 row inserted.", "Table T created."), errors are
 * reported with the statement's line.
 */
public class SQL extends SQLCommandRunner {

    public SQL(ISQLCommand cmd, BufferedOutputStream out) {
        super(cmd, out);
    }

    /**
     * Must list bind names the same way run does, one per occurrence, because the inherited
     * setBinds fills parameters in this list's order; the base version collapses repeated names.
     */
    @Override
    protected List<String> getBindNamesForStatement() {
        // SQL binds by position: every occurrence is a parameter
        return DBUtil.getBindNames(cmd.getSql(), false);
    }

    @Override
    public void run() {
        ScriptRunnerContext ctx = getScriptRunnerContext();
        Connection c = getConn();
        // Without a connection the command fails at once: the error flag is set, the NOT_CONNECTED
        // message is printed, and no timing is recorded.
        if (c == null) {
            cmd.setFail();
            ctx.putProperty("sqldev.error", Boolean.TRUE);
            report(ctx, ScriptRunnerDbArb.getString("NOT_CONNECTED"));
            return;
        }
        // If the connection lock is not obtained, the command is skipped silently: no failure
        // flag, no message and no timing.
        if (!LockManager.lock(c)) {
            return;
        }
        // Timing starts after locking, so waiting for the lock is not counted, but printing the
        // rows is.
        long start = System.currentTimeMillis();
        try {
            String sql = cmd.getSql();
            List<String> binds = DBUtil.getBindNames(sql, false);
            Statement s;
            boolean hasResult;
            if (!binds.isEmpty()) {
                // Only the bound path rewrites the text for connections that are not
                // OracleConnection. cstmt also points to the prepared statement so that
                // closeStatements reaches it; closing a JDBC statement twice has no effect.
                String text = c instanceof OracleConnection ? sql : DBUtil.getInstance(c).prepareNonOracleSql(sql);
                stmt = c.prepareStatement(text);
                cstmt = stmt;
                // setBinds has already reported the undeclared bind and failed the command;
                // returning still passes through finally, so the timing is set and the statement
                // closed.
                if (!setBinds(stmt)) {
                    return;
                }
                hasResult = stmt.execute();
                s = stmt;
            } else {
                // Escape processing is turned off so brace escapes in the text reach the server
                // unchanged. A driver that rejects the call with SQLFeatureNotSupportedException
                // keeps its default; any other SQLException goes to handleException.
                cstmt = c.createStatement();
                try {
                    cstmt.setEscapeProcessing(false);
                } catch (SQLFeatureNotSupportedException e) {
                    // driver default
                }
                hasResult = cstmt.execute(sql);
                s = cstmt;
            }
            // execute returns true when the first result is a result set; otherwise getUpdateCount
            // gives the affected rows, so an UPDATE of three rows leads to "3 rows updated.".
            if (hasResult) {
                ResultSet rs = s.getResultSet();
                try {
                    processResultSet(rs);
                } finally {
                    // Closed even when formatting throws.
                    DBUtil.closeResultSet(rs);
                }
            } else {
                feedbackForUpdate(s.getUpdateCount());
            }
            // Reached only when execution and printing succeeded; any exception skips it.
            ServerOutputRuntimeSupport.coreEndWatcher(c, ctx, cmd);
        } catch (SQLException e) {
            handleException(e);
        } catch (IOException e) {
            report(ctx, e.getMessage());
        } finally {
            cmd.setTiming(System.currentTimeMillis() - start);
            closeStatements();
            LockManager.unlock(c);
        }
    }

    private void handleException(SQLException e) {
        ScriptRunnerContext ctx = getScriptRunnerContext();
        cmd.setFail();
        String msg = e.getMessage() == null ? e.toString() : e.getMessage().trim();
        ctx.putProperty("sqldev.error", Boolean.TRUE);
        ctx.putProperty(ScriptRunnerContext.ERR_FOR_AUTOCOMMIT, Boolean.TRUE);
        ctx.putProperty("sqldev.last.err.message", msg);
        ctx.putProperty("sqldev.last.err.message.forsqlcode", msg);
        ctx.putProperty("sqldev.last.err.sqlcode", e.getErrorCode());
        doWhenever(true);
        String display = ErrorDetailsPolicy.format(msg, ctx);
        report(ctx, ScriptRunnerContext.lineErr(Integer.valueOf(cmd.getStartLine() + 1), cmd.getSQLOrig(), display,
                ctx));
    }

    /**
     * The runner's own stream wins; without one, output goes to the context's output stream.
     */
    private OutputStream target() {
        if (out != null) {
            return out;
        }
        return getScriptRunnerContext().getOutputStream();
    }

    /** Prints the rows of a result set and the "n rows selected." feedback. */
    public void processResultSet(ResultSet rs) throws SQLException, IOException {
        ScriptRunnerContext ctx = getScriptRunnerContext();
        ResultSetFormatter formatter = new ResultSetFormatter(ctx);
        formatter.setProgressUpdater(ctx.getTaskProgressUpdater());
        // After the rows are printed, feedback decides the summary. OFF prints the rows but no
        // summary, and any other setting reports "no rows selected" for zero rows. ON and FEEDBACK
        // ONLY always give the count, while a positive threshold n gives it only when rows reach
        // n. With n = 5, 3 rows print no summary and 7 rows print "7 rows selected.".
        int fb = ctx.getFeedback();
        // FEEDBACK ONLY (-3) counts the rows without printing them
        OutputStream o = fb == FeedbackNamespace.FEEDBACK_ONLY ? OutputStream.nullOutputStream() : target();
        int rows = formatter.formatResults(o, rs, cmd.getSql());
        // Pushes buffered rows out before any summary is reported.
        o.flush();
        if (fb == FeedbackNamespace.FEEDBACK_OFF) {
            return;
        }
        if (rows == 0) {
            report(ctx, "\nno rows selected");
        } else if (fb == FeedbackNamespace.FEEDBACK_ON || fb == FeedbackNamespace.FEEDBACK_ONLY || (fb > 0 && rows >= fb)) {
            report(ctx, "\n" + rows + (rows == 1 ? " row selected." : " rows selected."));
        }
    }

    /**
     * Prints nothing when feedback is OFF or when feedbackText has no message for this sub type.
     */
    private void feedbackForUpdate(int count) {
        ScriptRunnerContext ctx = getScriptRunnerContext();
        if (ctx.getFeedback() == FeedbackNamespace.FEEDBACK_OFF) {
            return;
        }
        String msg = feedbackText(count);
        if (msg != null) {
            report(ctx, "\n" + msg);
        }
    }

    /**
     * Picks the message by the command's sub type. Counts read "1 row" or "n rows", so 0 gives "0
     * rows deleted.". Several messages take their object word from words, the leading text split
     * on whitespace, '(' and ';'. A null sub type, or one that is neither listed nor a CREATE,
     * gives null and so no message.
     */
    private String feedbackText(int count) {
        SQLCommand.StmtSubType sub = cmd.getStmtSubType();
        String rows = count == 1 ? "1 row " : count + " rows ";
        String[] words = ScriptUtils.stripFirstN(cmd.getSql(), 500, true, false).trim().split("[\\s(;]+");
        if (sub == null) {
            return null;
        }
        switch (sub) {
        case G_S_INSERT:
            return rows + "inserted.";
        case G_S_UPDATE:
            return rows + "updated.";
        case G_S_DELETE:
            return rows + "deleted.";
        case G_S_MERGE:
        case G_S_UPSERT:
            return rows + "merged.";
        case G_S_REPLACE:
            return rows + "replaced.";
        case G_S_COMMIT:
            return "Commit complete.";
        case G_S_ROLLBACK_SQL:
            return "Rollback complete.";
        case G_S_SAVEPOINT:
            return "Savepoint created.";
        case G_S_GRANT:
            return "Grant succeeded.";
        case G_S_REVOKE:
            return "Revoke succeeded.";
        case G_S_COMMENT:
            return "Comment created.";
        case G_S_LOCK:
            return "Lock succeeded.";
        case G_S_AUDIT:
            return "Audit succeeded.";
        case G_S_NOAUDIT:
            return "Noaudit succeeded.";
        case G_S_FLASHBACK:
            return "Flashback succeeded.";
        case G_S_EXPLAIN:
            return "Explained.";
        case G_S_SET_SQL:
            // "set transaction read only" gives words[1] "transaction" and so "Transaction set.";
            // a single word gives no message.
            return words.length > 1 ? initCap(words[1]) + " set." : null;
        case G_S_RENAME:
            return "Table renamed.";
        case G_S_ANALYZE:
            return words.length > 1 ? initCap(words[1]) + " analyzed." : null;
        case G_S_TRUNCATE:
            // TRUNCATE, PURGE, ALTER and DROP have the object type as their second word, index 1.
            return objectFeedback(words, 1, "truncated.");
        case G_S_PURGE:
            return objectFeedback(words, 1, "purged.");
        case G_S_ALTER:
            return objectFeedback(words, 1, "altered.");
        case G_S_DROP:
            return objectFeedback(words, 1, "dropped.");
        case G_S_ASSOCIATE:
        case G_S_DISASSOCIATE:
            return "Statistics " + (sub == SQLCommand.StmtSubType.G_S_ASSOCIATE ? "associated." : "disassociated.");
        default:
            // CREATE sub types not listed above arrive here. parseNameAndTypeUtil's result gives a
            // qualifier at index 0, the name at 1 and the type word at 2. {"HR", "EMP", "table"}
            // gives "Table HR.EMP created.", an empty qualifier gives "Table EMP created.", and a
            // null result gives "Created.".
            if (cmd.isCreateCmd()) {
                String[] nt = ScriptUtils.parseNameAndTypeUtil(cmd.getSql());
                if (nt != null) {
                    String name = nt[0].isEmpty() ? nt[1] : nt[0] + "." + nt[1];
                    return initCap(nt[2]) + " " + name + " created.";
                }
                return "Created.";
            }
            return null;
        }
    }

    /** "drop table hr.t" gives "Table HR.T dropped.". */
    private static String objectFeedback(String[] words, int typeIdx, String verb) {
        if (words.length <= typeIdx) {
            return null;
        }
        String type = words[typeIdx];
        int nameIdx = typeIdx + 1;
        // materialized, public and database are always joined with the next word, but package and
        // type only when the next word is body. Each needs one more word after that and the next
        // word not being if. So "drop materialized view hr.mv" gives "Materialized View HR.MV
        // dropped.", "drop package body p" gives "Package Body P dropped." and "drop package p"
        // gives "Package P dropped.".
        if ((type.equals("materialized") || type.equals("public") || type.equals("package")
                || type.equals("type") || type.equals("database")) && words.length > nameIdx + 1
                && !words[nameIdx].equals("if")) {
            if (!(type.equals("package") || type.equals("type")) || words[nameIdx].equals("body")) {
                type = type + " " + words[nameIdx];
                nameIdx++;
            }
        }
        // Skips IF EXISTS, so "drop table if exists t" gives "Table T dropped.".
        while (nameIdx < words.length && (words[nameIdx].equals("if") || words[nameIdx].equals("exists"))) {
            nameIdx++;
        }
        // Quoted names keep their case and others are upper-cased. A missing name leaves only the
        // type, so "truncate table" gives "Table truncated.".
        String name = nameIdx < words.length ? words[nameIdx] : "";
        name = name.startsWith("\"") ? name : name.toUpperCase(Locale.US);
        return (initCap(type) + " " + name).trim() + " " + verb;
    }

    /**
     * Lower-cases everything, then capitalises the first character and each one after a space, so
     * "MATERIALIZED VIEW" becomes "Materialized View". Only the space character starts a new word.
     */
    private static String initCap(String s) {
        StringBuilder sb = new StringBuilder();
        boolean up = true;
        for (char ch : s.toLowerCase(Locale.US).toCharArray()) {
            sb.append(up ? Character.toUpperCase(ch) : ch);
            up = ch == ' ';
        }
        return sb.toString();
    }
}
