/*
 * Executes a script statement by statement against a JDBC connection, keeping the running state in
 * a ScriptRunnerContext that nested scripts share. run() sets up the output stream and connection,
 * builds a parser from the string or stream, and repeats parse-then-runCommand until input ends,
 * the context is exited, the run is interrupted or a task is cancelled. Each statement passes
 * through runCommandInContext, in this order: comments are skipped, '.'-ended blocks are buffered,
 * variables are replaced, restricted commands are refused, listeners get the first chance, and
 * runBuiltIn handles the rest. A nested @ script runs in a child executor that shares the same
 * context and hands back its final connection, while depth, source and the script stack are saved
 * before it and restored after. The connection field follows the context's current connection
 * whenever a command replaces it.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global.EchoSettingSupport;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * Runs a script: splits it into statements with {@link ScriptParser} and, for each one, fires the
 * command listeners of {@link CommandRegistry} (beginEvent, handleEvent until one handles it,
 * endEvent). A statement no listener handled runs as SQL ({@link SQL}) or PL/SQL ({@link PLSQL}) on
 * the current connection, or as one of the basic SQL*Plus commands kept here (@ and START, /,
 * EXECUTE, DEFINE, UNDEFINE, PROMPT, REMARK, VARIABLE, PRINT, WHENEVER, EXIT, HOST). Substitution
 * variables (&amp;x, &amp;&amp;x) are replaced before a statement is offered to the listeners.
 */
public class ScriptExecutor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ScriptExecutor.class.getName());

    /** Deepest nesting of @ scripts. */
    private static final int MAX_NEST = 20;

    /**
     * Connection that statements run on; null until it is given or taken from the context, and
     * replaced whenever a command or a child script leaves the context with a different current
     * connection.
     */
    private Connection conn;
    /**
     * Shared with the child executors of nested scripts; created on first use by
     * getScriptRunnerContext, so code reads it through that getter rather than the field.
     */
    private ScriptRunnerContext ctx;
    private InputStream in;
    /**
     * When set, createParser reads the script from this string and ignores the input stream.
     */
    private String stmt;
    private BufferedOutputStream out;
    private String directory;
    /**
     * True only for executors made by runScript; a nested run keeps the sqldev.error flag and the
     * registered runner of the enclosing run.
     */
    private boolean nested;
    /**
     * Written by interrupt(), possibly from another thread, and read between statements; run()
     * clears it at the start, so one interrupted run does not block the next.
     */
    private volatile boolean interrupted;
    /**
     * Last SQL or PL/SQL statement, or last '.'-ended block, which / and RUN execute again and
     * LIST prints; null until one has been seen, a case those commands report.
     */
    private ISQLCommand lastBuffer;

    /**
     * Without a script or a stream the executor parses an empty script, so setStmt or runCommand
     * must supply the statements.
     */
    public ScriptExecutor(Connection conn) {
        this.conn = conn;
    }

    public ScriptExecutor(InputStream in, Connection conn) {
        this.in = in;
        this.conn = conn;
    }

    public ScriptExecutor(String script, Connection conn) {
        this.stmt = script;
        this.conn = conn;
    }

    public void setScriptRunnerContext(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Creates an empty context on first call, so a caller who wants shared variables, output or
     * connection must call setScriptRunnerContext before run.
     */
    public ScriptRunnerContext getScriptRunnerContext() {
        if (ctx == null) {
            ctx = new ScriptRunnerContext();
        }
        return ctx;
    }

    /** The script to run next (replaces any input stream). */
    public void setStmt(String script) {
        this.stmt = script;
        this.in = null;
    }

    public String getStmt() {
        return stmt;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public Connection getConn() {
        return conn;
    }

    /** Output goes to this stream while the script runs (the context's stream is restored after). */
    public void setOut(BufferedOutputStream out) {
        this.out = out;
    }

    /** The folder @@ scripts are looked up in. */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Also true when the shared context was interrupted, so an interrupt raised through the
     * context stops this loop and the loops of enclosing scripts.
     */
    public boolean getInterrupted() {
        return interrupted || (ctx != null && ctx.isInterrupted());
    }

    /**
     * Takes effect only at the next loop check in run(); a statement that is already executing is
     * not stopped here.
     */
    public void interrupt() {
        interrupted = true;
        if (ctx != null) {
            ctx.setInterrupted(true);
        }
    }

    /**
     * The source is chosen in this order: the string, then the stream, then an empty reader.
     * MySQLScriptParser is picked when the connection passes its isMySQL check, otherwise
     * ScriptParser.
     */
    private IScriptParser createParser(Connection c) {
        Reader reader;
        if (stmt != null) {
            reader = new StringReader(stmt);
        } else if (in != null) {
            // The stream is decoded with the charset named by the context's encoding property.
            reader = new BufferedReader(new InputStreamReader(in, charset()));
        } else {
            reader = new StringReader("");
        }
        IScriptParser parser = MySQLScriptParser.isMySQL(c) ? new MySQLScriptParser(reader) : new ScriptParser(reader);
        parser.setScriptRunnerContext(getScriptRunnerContext());
        return parser;
    }

    /**
     * An unknown or malformed encoding name makes Charset.forName throw a RuntimeException; it is
     * caught here so that the platform default charset is used instead.
     */
    private Charset charset() {
        try {
            Object enc = getScriptRunnerContext().getProperty("encoding");
            if (enc != null) {
                return Charset.forName(enc.toString());
            }
        } catch (RuntimeException e) {
            // default below
        }
        return Charset.defaultCharset();
    }

    @Override
    public void run() {
        ScriptRunnerContext context = getScriptRunnerContext();
        BufferedOutputStream previousMain = null;
        // With no context stream yet, this run's stream (or standard output) becomes the
        // context's. If the context already has one and out is given, the old main stream is kept
        // so the finally block can put it back.
        if (context.getOutputStream() == null) {
            context.setOutputStreamWrapper(out != null ? out : new BufferedOutputStream(System.out));
        } else if (out != null) {
            previousMain = context.getOutputStream().getMainStream();
            context.setOutputStreamWrapper(out);
        }
        // Without a connection of its own the executor takes the context's. With one, that
        // connection becomes the context's current and base connection, but only where those are
        // still unset.
        if (conn == null) {
            conn = context.getCurrentConnection();
        } else if (context.getCurrentConnection() == null) {
            context.setCurrentConnection(conn);
            if (context.getBaseConnection() == null) {
                context.setBaseConnection(conn);
            }
        }
        // A top-level run clears the error flag left by an earlier run.
        if (!nested) {
            context.putProperty("sqldev.error", Boolean.FALSE);
            if (context.getProperty("runner") == null) {
                // commands that run further statements (vault, codescan, project) find it here
                context.putProperty("runner", this);
            }
        }
        interrupted = false;
        IScriptParser parser = createParser(conn);
        // Begin and end script events fire with the context stored as the thread's current one, as
        // runCommand does for each statement; the end event sits in finally so it also fires after
        // errors.
        context.runWithStoredContext(() -> CommandRegistry.fireBeginScript(conn, context));
        try {
            // These conditions are checked before each statement is parsed, so an EXIT, an abort
            // on a restricted command, interrupt() or a cancelled task stops the loop before the
            // next statement.
            while (!context.getExited() && !getInterrupted() && canProceed(context)) {
                ISQLCommand cmd = parser.next();
                // The parser returns null at the end of input.
                if (cmd == null) {
                    break;
                }
                runCommand(cmd);
            }
        } catch (IOException e) {
            // A read error from the parser is reported once and ends the script; statements that
            // already ran keep their effects.
            ScriptUtils.report(context, e.getMessage());
        } finally {
            context.runWithStoredContext(() -> CommandRegistry.fireEndScript(conn, context));
            flush();
            // The old stream is put back only when this run replaced an existing context stream; a
            // stream installed into an empty context stays.
            if (previousMain != null) {
                context.setOutputStreamWrapper(previousMain);
            }
        }
    }

    /** False once the task running this script (a job) is cancelled; waits while it is paused. */
    private static boolean canProceed(ScriptRunnerContext context) {
        try {
            // Without a task updater the script always proceeds; checkCanProceed throws
            // ExecutionException once the task is cancelled.
            if (context.getTaskProgressUpdater() != null) {
                context.getTaskProgressUpdater().checkCanProceed();
            }
            return true;
        } catch (java.util.concurrent.ExecutionException e) {
            return false;
        }
    }

    private void flush() {
        try {
            if (getScriptRunnerContext().getOutputStream() != null) {
                getScriptRunnerContext().getOutputStream().flush();
            }
        } catch (IOException e) {
            // Flush failures are only logged, so they never stop the script.
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
    }

    /**
     * Comment and empty-line statements are dropped before any event, echo or buffering, so they
     * never replace lastBuffer.
     */
    private static boolean isComment(ISQLCommand cmd) {
        SQLCommand.StmtType t = cmd.getStmtType();
        return t == SQLCommand.StmtType.G_C_COMMENT || t == SQLCommand.StmtType.G_C_MULTILINECOMMENT
                || t == SQLCommand.StmtType.G_C_OLDCOMMENT || t == SQLCommand.StmtType.G_C_EMPTYLINE;
    }

    /**
     * Runs one statement of the script, with the context as the thread's current one
     * ({@link ScriptRunnerContext#getCurrentContext()}) while it runs.
     */
    public void runCommand(ISQLCommand cmd) {
        getScriptRunnerContext().runWithStoredContext(() -> runCommandInContext(cmd));
    }

    /**
     * Substitution comes before the restriction check and the listeners, so listeners and built-in
     * commands see the replaced text. The restriction check comes before the begin event, so a
     * refused command fires no events.
     */
    private void runCommandInContext(ISQLCommand cmd) {
        ScriptRunnerContext context = getScriptRunnerContext();
        if (isComment(cmd)) {
            return;
        }
        if (!cmd.isComplete() && !cmd.getExecutable()) {
            // a block ended with '.': kept in the buffer, not run
            lastBuffer = cmd;
            return;
        }
        // Both substitution and scanning must be on. The replaced text is written back only when
        // it differs, and is also kept as the prop_post_substitution property. For example, with X
        // defined as EMP, 'select * from &x' becomes 'select * from EMP'.
        if (context.getSubstitutionOn() && context.getScanOn()) {
            String before = cmd.getSql();
            String after = substitute(before);
            if (after != null && !after.equals(before)) {
                cmd.setSql(after);
                cmd.setProperty("prop_post_substitution", after);
            }
        }
        try {
            EchoSettingSupport.writeEchoedCommandBeforeExecution(context, cmd);
        } catch (RuntimeException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
        // The context's restriction level is compared with the level the command requires; a
        // refused command is reported and nothing else runs for it.
        if (context.getRestrictedLevel().isRestricted(cmd.getRestrictedLevel())) {
            reportRestricted(cmd);
            return;
        }
        // Picks up a connection made by an earlier statement when this executor started without
        // one.
        if (conn == null && context.getCurrentConnection() != null) {
            conn = context.getCurrentConnection();
        }
        // Snapshot of the context's connection, compared in finally to detect a command that
        // connected or disconnected.
        Connection before = context.getCurrentConnection();
        Connection c = conn;
        // Fired before the try, so the end event in finally pairs with every begin event that
        // returned normally.
        CommandRegistry.fireBeginEvent(c, context, cmd);
        try {
            CommandListener handler = null;
            try {
                // Returns the listener that handled the statement, or null when none did.
                handler = CommandRegistry.fireListeners(c, context, cmd);
            } catch (RuntimeException | LinkageError e) {
                // a command whose class setup failed reports that failure as any other
                Throwable t = e;
                // Unwraps errors such as ExceptionInInitializerError down to their cause, so the
                // reported text is the underlying failure; the return below still passes through
                // finally and fires the end event.
                while (t instanceof Error && t.getCause() != null) {
                    t = t.getCause();
                }
                LOGGER.log(Level.FINE, t.getMessage(), t);
                cmd.setFail();
                ScriptUtils.report(context, t.getMessage() == null ? t.toString() : t.getMessage());
                return;
            }
            // Built-in handling runs only when no listener claimed the statement, so a listener
            // can take over any command handled here.
            if (handler == null) {
                runBuiltIn(cmd);
            }
        } finally {
            Connection now = context.getCurrentConnection();
            // Compared by identity: when a listener sets a new current connection, it becomes this
            // executor's conn for later statements.
            if (now != before) {
                conn = now;
            }
            try {
                // the end event sees the connection the command left (a connect's new one)
                CommandRegistry.fireEndEvent(conn, context, cmd);
            } finally {
                flush();
            }
        }
    }

    /**
     * Records the refusal in the context properties and prints it. R4_ABORT_SCRIPT also marks the
     * shared context exited, which ends this loop and the loops of enclosing scripts.
     */
    private void reportRestricted(ISQLCommand cmd) {
        ScriptRunnerContext context = getScriptRunnerContext();
        String msg = ScriptRunnerDbArb.format("RESTRICTED_COMMAND", cmd.getSQLOrig());
        context.putProperty(ScriptRunnerContext.IS_RESTRICTED, Boolean.TRUE);
        context.putProperty(ScriptRunnerContext.RESTRICTED_MSG, msg);
        context.writeln(msg);
        if (cmd.getRestrictedLevel() == Restricted.Level.R4_ABORT_SCRIPT) {
            context.setExited(true);
        }
    }

    /** Runs what no listener handled: SQL, PL/SQL or a basic SQL*Plus command. */
    private void runBuiltIn(ISQLCommand cmd) {
        ScriptRunnerContext context = getScriptRunnerContext();
        SQLCommand.StmtType type = cmd.getStmtType();
        // Plain SQL and PL/SQL become the buffer before they run, so a later / runs them again
        // even if they failed.
        if (type == SQLCommand.StmtType.G_C_SQL) {
            lastBuffer = cmd;
            runSql(cmd);
            return;
        }
        if (type == SQLCommand.StmtType.G_C_PLSQL) {
            lastBuffer = cmd;
            runPlsql(cmd);
            return;
        }
        // sql has its continuation characters resolved; rest is what restAfterCommandWord leaves,
        // e.g. '@foo.sql a' gives 'foo.sql a'.
        String sql = ScriptUtils.checkforContinuationChars(cmd.getSql());
        String rest = restAfterCommandWord(sql);
        switch (cmd.getStmtSubType()) {
        // EXECUTE wraps its argument in an anonymous block: 'exec p(1)' becomes 'BEGIN p(1);
        // END;', with a ';' added only if it is missing. The rewritten statement is not stored in
        // lastBuffer.
        case G_S_EXECUTE: {
            String body = rest.trim();
            if (!body.endsWith(";")) {
                body = body + ";";
            }
            cmd.setSql("BEGIN " + body + " END;");
            runPlsql(cmd);
            break;
        }
        case G_S_AT:
        case G_S_ATNESTED:
        case G_S_START:
            runScript(cmd, rest);
            break;
        // The fail flag of the buffered statement is cleared before it runs again, so a failure
        // from its earlier run does not carry over. RUN prints the text first, while / does not.
        case G_S_SLASH:
        case G_S_RUN:
            if (lastBuffer == null) {
                context.writeln("SP2-0103: Nothing in SQL buffer to run.");
            } else {
                if (cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_RUN) {
                    context.writeln(lastBuffer.getSQLOrig());
                }
                lastBuffer.setFail(false);
                // Anything buffered that is not SQL, including a '.'-ended block, runs as PL/SQL.
                if (lastBuffer.getStmtType() == SQLCommand.StmtType.G_C_SQL) {
                    runSql(lastBuffer);
                } else {
                    runPlsql(lastBuffer);
                }
            }
            break;
        case G_S_LIST:
            if (lastBuffer == null) {
                context.writeln("SP2-0223: No lines in SQL buffer.");
            } else {
                // Lines are numbered from 1 in a width of 3, and the last line gets '*': 'select
                // 1\nfrom dual' prints '  1  select 1' and '  2* from dual'.
                String[] lines = lastBuffer.getSQLOrig().split("\n");
                for (int i = 0; i < lines.length; i++) {
                    context.writeln(String.format("%3d%s %s", i + 1, i == lines.length - 1 ? "*" : " ", lines[i]));
                }
            }
            break;
        case G_S_PROMPT: {
            // the text is shown as typed, a trailing ';' included
            String text = sql.trim().replaceFirst("^(?i)pro(m(p(t)?)?)?", "");
            if (";".equals(cmd.getStatementTerminator())) {
                text = text + ";";
            }
            context.writeln(stripOneSpace(text));
            break;
        }
        case G_S_REMARK:
            break;
        case G_S_DEFINE:
            define(rest);
            break;
        case G_S_UNDEFINE:
            // Names are uppercased for both maps and unknown names are ignored. An empty argument
            // splits into one empty token, which is skipped.
            for (String name : rest.trim().split("\\s+")) {
                if (!name.isEmpty()) {
                    context.getMap().remove(name.toUpperCase(Locale.US));
                    context.getSubVarTypeMap().remove(name.toUpperCase(Locale.US));
                }
            }
            break;
        case G_S_VARIABLE:
            variable(rest);
            break;
        case G_S_PRINT:
            print(rest);
            break;
        case G_S_WHENEVER:
            whenever(rest);
            break;
        case G_S_EXIT:
            exit(rest);
            break;
        case G_S_HOST:
            host(sql);
            break;
        case G_S_DESCRIBE:
            describe(rest);
            break;
        case G_S_SET:
        case G_S_SET_AUTOCOMMIT:
        case G_S_SET_UNKNOWN: {
            // Reached only when no listener handled the SET or SHOW. The first word of the
            // argument is named in the message, or an empty word when there is none.
            String word = rest.trim().isEmpty() ? "" : rest.trim().split("\\s+")[0];
            context.writeln(ScriptRunnerDbArb.format("SQLPLUS_UNKNOWN_SET_COMMAND", word));
            break;
        }
        case G_S_SHOW: {
            String word = rest.trim().isEmpty() ? "" : rest.trim().split("\\s+")[0];
            context.writeln("SP2-0158: unknown SHOW option \"" + word + "\"");
            break;
        }
        default: {
            String word = sql.trim().isEmpty() ? "" : sql.trim().split("\\s+")[0];
            if ("cd".equalsIgnoreCase(word)) {
                // cd: the folder that @file and the file commands resolve against; bare cd goes back to the start folder
                java.nio.file.Path dir = java.nio.file.Paths.get(oracle.dbtools.common.utils.FileUtils.getCWD(context))
                        .resolve(rest.trim().replaceFirst("^~", java.util.regex.Matcher.quoteReplacement(System.getProperty("user.home")))).normalize();
                // With no argument the CDPATH property is removed. Otherwise the path is resolved
                // against the current working folder after a leading ~ becomes the home folder,
                // then normalized: from /a/b, 'cd ../c' gives /a/c. Only an existing folder is
                // accepted, and it also becomes the _PWD variable.
                if (rest.trim().isEmpty()) {
                    context.removeProperty(ScriptRunnerContext.CDPATH);
                } else if (java.nio.file.Files.isDirectory(dir)) {
                    context.putProperty(ScriptRunnerContext.CDPATH, dir.toString());
                    context.getMap().put(ScriptRunnerContext.SqlplusVariable._PWD.toString(), dir.toString());
                } else {
                    context.writeln("Directory " + rest.trim() + " not found");
                }
                break;
            }
            // Any other word is reported as an unknown command and the statement is marked failed.
            cmd.setFail();
            context.writeln("SP2-0042: unknown command \"" + word + "\" - rest of line ignored.");
            break;
        }
        }
    }

    /**
     * Removes at most one leading space.
     */
    private static String stripOneSpace(String s) {
        return s.startsWith(" ") ? s.substring(1) : s;
    }

    private static String restAfterCommandWord(String sql) {
        String t = sql.trim();
        if (t.startsWith("@@")) {
            return t.substring(2);
        }
        if (t.startsWith("@") || t.startsWith("!") || t.startsWith("$") || t.startsWith("/")) {
            return t.substring(1);
        }
        return ScriptUtils.eatOneWord(t);
    }

    private void runSql(ISQLCommand cmd) {
        // A fresh SQL runner is made per statement; it writes to the context's current output
        // stream and uses this executor's conn.
        SQL runner = new SQL(cmd, getScriptRunnerContext().getOutputStream());
        runner.setScriptRunnerContext(getScriptRunnerContext());
        runner.setConn(conn);
        runner.run();
    }

    private void runPlsql(ISQLCommand cmd) {
        ScriptRunnerContext context = getScriptRunnerContext();
        // Without a connection the block is not run: the statement is marked failed and the
        // sqldev.error flag is set before the not-connected message is reported.
        if (conn == null) {
            cmd.setFail();
            context.putProperty("sqldev.error", Boolean.TRUE);
            ScriptUtils.report(context, ScriptRunnerDbArb.getString("NOT_CONNECTED"));
            return;
        }
        PLSQL runner = new PLSQL(cmd, context.getOutputStream());
        runner.setScriptRunnerContext(context);
        runner.setConn(conn);
        runner.run();
    }

    // ------------------------------------------------------------------ substitution

    /**
     * Replaces &amp;name and &amp;&amp;name with the value of the substitution variable, asking
     * for undefined ones (&amp;&amp; also defines them). The terminator character (SET CONCAT,
     * '.') after a name is dropped; the escape character (SET ESCAPE) keeps an '&amp;' as it is.
     */
    public String substitute(String text) {
        if (text == null) {
            return null;
        }
        ScriptRunnerContext context = getScriptRunnerContext();
        char sub = context.getSubstitutionChar();
        // Fast path: text without the substitution character is returned unchanged.
        if (text.indexOf(sub) < 0) {
            return text;
        }
        Character termObj = context.getSubstitutionTerminateChar();
        // An unset terminator defaults to '.'.
        char term = termObj == null ? '.' : termObj.charValue();
        boolean escapeOn = context.getEscape();
        char esc = context.getEscapeChar();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // With escaping on, the escape character followed by the substitution character yields
            // that character literally, and both are consumed: with '\' as the escape, '\&x' gives
            // '&x'.
            if (escapeOn && c == esc && i + 1 < n && text.charAt(i + 1) == sub) {
                sb.append(sub);
                i += 2;
                continue;
            }
            if (c != sub) {
                sb.append(c);
                i++;
                continue;
            }
            // For '&&' the name starts two characters in; the name runs over letters, digits, '_',
            // '$' and '#'.
            boolean dbl = i + 1 < n && text.charAt(i + 1) == sub;
            int s = i + (dbl ? 2 : 1);
            int e = s;
            while (e < n && (Character.isLetterOrDigit(text.charAt(e)) || text.charAt(e) == '_'
                    || text.charAt(e) == '$' || text.charAt(e) == '#')) {
                e++;
            }
            // A substitution character not followed by a name character is copied as it is, e.g.
            // 'a & b' stays unchanged.
            if (e == s) {
                sb.append(text, i, s);
                i = s;
                continue;
            }
            String name = text.substring(s, e);
            String value = lookup(name, dbl);
            if (value == null) {
                sb.append(text, i, e);
            } else {
                sb.append(value);
            }
            // One terminator right after the name is dropped, so a name can be joined to the text
            // that follows: with TBL defined as EMP, '&tbl._old' gives 'EMP_old', whereas
            // '&tbl_old' would look up TBL_OLD.
            if (e < n && text.charAt(e) == term) {
                e++;
            }
            i = e;
        }
        return sb.toString();
    }

    /**
     * Lookup order: the defined variable under the uppercased name; then, for names starting with
     * '_', the context's value for the matching SqlplusVariable; then a prompt through the
     * substitution field provider.
     */
    private String lookup(String name, boolean define) {
        ScriptRunnerContext context = getScriptRunnerContext();
        String key = name.toUpperCase(Locale.US);
        Map<String, String> map = context.getMap();
        String value = map.get(key);
        if (value == null && key.startsWith("_")) {
            try {
                // valueOf throws IllegalArgumentException for any name that is not a constant of
                // the enum, and that exception is caught below.
                ScriptRunnerContext.SqlplusVariable var = ScriptRunnerContext.SqlplusVariable.valueOf(key);
                String replaced = context.doPromptReplaceSqlplusVar(key, var);
                // A replacement equal to the key itself counts as no value.
                if (replaced != null && !replaced.equals(key)) {
                    value = replaced;
                }
            } catch (IllegalArgumentException e) {
                // not a SQL*Plus variable
            }
        }
        if (value == null) {
            IGetPromptedFieldProvider p = context.getSubstitutionFieldProvider();
            // No provider, or a null answer, gives an empty string, so lookup never returns null.
            value = p == null ? null : p.getPromptedField(context, "Enter value for " + name.toLowerCase(Locale.US) + ": ", false);
            if (value == null) {
                value = "";
            }
            // Only the '&&' form stores the answer, as a CHAR variable; a single '&' prompts again
            // on every use.
            if (define) {
                map.put(key, value);
                context.getSubVarTypeMap().put(key, "CHAR");
            }
        }
        return value;
    }

    // ------------------------------------------------------------------ SQL*Plus basics

    private void define(String rest) {
        // With no argument this lists all variables sorted by name; a name without '=' shows that
        // one variable; 'name = value' defines it.
        ScriptRunnerContext context = getScriptRunnerContext();
        String r = rest.trim();
        Map<String, String> map = context.getMap();
        if (r.isEmpty()) {
            // The TreeMap copy sorts the names; entries with null values are skipped.
            for (Map.Entry<String, String> e : new java.util.TreeMap<String, String>(map).entrySet()) {
                if (e.getValue() != null) {
                    context.writeln(defineLine(e.getKey(), e.getValue()));
                }
            }
            return;
        }
        int eq = r.indexOf('=');
        if (eq < 0) {
            // Without '=' only the first word counts: 'define x y' shows X.
            String key = r.split("\\s+")[0].toUpperCase(Locale.US);
            String v = map.get(key);
            if (v == null) {
                context.writeln("SP2-0135: symbol " + key.toLowerCase(Locale.US) + " is UNDEFINED");
            } else {
                context.writeln(defineLine(key, v));
            }
            return;
        }
        String key = r.substring(0, eq).trim().toUpperCase(Locale.US);
        String value = r.substring(eq + 1).trim();
        // One pair of matching single or double quotes is removed. DEFINE x = 'a b' stores a b
        // under X; the value keeps its case, and only the name is uppercased.
        if (value.length() >= 2 && (value.startsWith("'") && value.endsWith("'")
                || value.startsWith("\"") && value.endsWith("\""))) {
            value = value.substring(1, value.length() - 1);
        }
        map.put(key, value);
        context.getSubVarTypeMap().put(key, "CHAR");
    }

    private static String defineLine(String key, String value) {
        // The name is left-aligned in 15 columns, and every variable is shown as CHAR.
        return String.format("DEFINE %-15s = \"%s\" (CHAR)", key, value);
    }

    private void variable(String rest) {
        // With no argument every bind is listed; 'name' shows one bind; 'name type [= value]'
        // declares it through addBind.
        ScriptRunnerContext context = getScriptRunnerContext();
        String r = rest.trim();
        Map<String, Bind> vars = context.getVarMap();
        if (r.isEmpty()) {
            for (Map.Entry<String, Bind> e : vars.entrySet()) {
                context.writeln("variable " + e.getKey().toLowerCase(Locale.US));
                context.writeln("datatype " + e.getValue().getType());
                context.writeln("");
            }
            return;
        }
        String value = null;
        int eq = r.indexOf('=');
        if (eq >= 0) {
            value = r.substring(eq + 1).trim();
            // A single-quoted value loses its quotes, and doubled quotes become single: "v
            // varchar2(10) = 'it''s'" gives the value it's and leaves 'v varchar2(10)' to split.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            r = r.substring(0, eq).trim();
        }
        // The name is split from the rest at the first whitespace.
        String[] parts = r.split("\\s+", 2);
        if (parts.length < 2) {
            Bind b = vars.get(parts[0].toUpperCase(Locale.US));
            if (b == null) {
                context.writeln("SP2-0552: Bind variable \"" + parts[0].toUpperCase(Locale.US) + "\" not declared.");
            } else {
                context.writeln("variable " + parts[0].toLowerCase(Locale.US));
                context.writeln("datatype " + b.getType());
            }
            return;
        }
        // Whitespace inside the type is removed, so 'varchar2 (10)' is passed as 'varchar2(10)'.
        context.addBind(parts[0], value, parts[1].replaceAll("\\s+", ""));
    }

    private void print(String rest) {
        // Prints each bind as its name, a line of dashes, its value and a blank line; with no
        // names it prints every declared bind.
        ScriptRunnerContext context = getScriptRunnerContext();
        Map<String, Bind> vars = context.getVarMap();
        List<String> names = new ArrayList<String>();
        if (rest.trim().isEmpty()) {
            names.addAll(vars.keySet());
        } else {
            for (String n : rest.trim().split("\\s+")) {
                // A leading ':' is allowed, as in PRINT :x.
                names.add(n.startsWith(":") ? n.substring(1) : n);
            }
        }
        for (String n : names) {
            Bind b = vars.get(n.toUpperCase(Locale.US));
            if (b == null) {
                context.writeln("SP2-0552: Bind variable \"" + n.toUpperCase(Locale.US) + "\" not declared.");
                continue;
            }
            String v = b.getValue() == null ? "" : b.getValue();
            String head = n.toUpperCase(Locale.US);
            // The dash line spans the longer of name and value and has at least one dash: X
            // holding hello gives a line of five dashes.
            int w = Math.max(head.length(), v.length());
            context.writeln(head);
            context.writeln("-".repeat(Math.max(w, 1)));
            context.writeln(v);
            context.writeln("");
        }
    }

    private void whenever(String rest) {
        // The first word picks the setting by prefix ('sql...' or 'os...'), and the rest is stored
        // verbatim as the action: WHENEVER SQLERROR EXIT 1 stores 'EXIT 1' under
        // WHENEVER_SQLERROR.
        ScriptRunnerContext context = getScriptRunnerContext();
        String[] parts = rest.trim().split("\\s+", 2);
        if (parts.length < 2) {
            context.writeln("SP2-0734: unknown command beginning \"whenever\"");
            return;
        }
        String kind = parts[0].toLowerCase(Locale.US);
        String key = kind.startsWith("sql") ? ScriptUtils.WHENEVER_SQLERROR
                : kind.startsWith("os") ? ScriptUtils.WHENEVER_OSERROR : null;
        if (key == null) {
            context.writeln("SP2-0734: unknown command beginning \"whenever " + parts[0] + "\"");
            return;
        }
        context.putProperty(key, parts[1].trim());
    }

    private void exit(String rest) {
        ScriptRunnerContext context = getScriptRunnerContext();
        String[] words = rest.trim().isEmpty() ? new String[0] : rest.trim().split("\\s+");
        int code = 0;
        // The default is to commit unless the EXITCOMMIT property is Boolean.FALSE or reads OFF.
        boolean commit = !Boolean.FALSE.equals(context.getProperty(ScriptRunnerContext.EXITCOMMIT))
                && !"OFF".equalsIgnoreCase(String.valueOf(context.getProperty(ScriptRunnerContext.EXITCOMMIT)));
        // Words are taken left to right, so the last code word and the last COMMIT or ROLLBACK
        // win: EXIT FAILURE ROLLBACK gives code 1 and a rollback.
        for (String w0 : words) {
            String w = w0.toUpperCase(Locale.US);
            if (w.equals("COMMIT")) {
                commit = true;
            } else if (w.equals("ROLLBACK")) {
                commit = false;
            } else if (w.equals("SUCCESS")) {
                code = 0;
            } else if (w.equals("FAILURE")) {
                code = 1;
            } else if (w.equals("WARNING")) {
                code = 2;
            } else if (w.equals("SQL.SQLCODE")) {
                // SQL.SQLCODE reads the last error code the context recorded, or 0 when none is
                // stored as an Integer.
                Object c = context.getProperty("sqldev.last.err.sqlcode");
                code = c instanceof Integer ? (Integer) c : 0;
            } else {
                // A ':name' word reads a bind. An undeclared bind yields null, and the
                // NullPointerException catch turns that into the same non-numeric message. That
                // message ends EXIT without leaving the script.
                String v = w.startsWith(":") ? bindValue(w.substring(1)) : w;
                try {
                    code = Integer.parseInt(v.trim());
                } catch (NumberFormatException | NullPointerException e) {
                    context.writeln("SP2-0584: EXIT variable \"" + w0 + "\" was non-numeric");
                    return;
                }
            }
        }
        // Commit or rollback happens only when autocommit is off; a failure there is reported and
        // forces exit code 1.
        if (conn != null) {
            try {
                if (!conn.getAutoCommit()) {
                    if (commit) {
                        conn.commit();
                    } else {
                        conn.rollback();
                    }
                }
            } catch (SQLException e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
                ScriptUtils.report(context, e.getMessage());
                code = 1;
            }
        }
        // Setting exited on the shared context ends this loop and the loops of all enclosing
        // scripts.
        context.putProperty(ScriptRunnerContext.EXIT_INT, code);
        context.setExited(true);
    }

    /** DESCRIBE [schema.]name: the columns of a table or view from the driver's metadata. */
    private void describe(String rest) {
        ScriptRunnerContext context = getScriptRunnerContext();
        String name = rest.trim();
        if (name.isEmpty()) {
            context.writeln("SP2-0565: Illegal identifier.");
            return;
        }
        if (conn == null) {
            context.writeln(ScriptRunnerDbArb.getString("NOT_CONNECTED"));
            return;
        }
        String schema = null;
        // The name is split at the first dot only when that dot is not the first character, and
        // each part is then normalized, so 'hr.emp' searches schema HR and table EMP.
        int dot = name.indexOf('.');
        if (dot > 0) {
            schema = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        schema = schema == null ? null : normalizeIdentifier(schema);
        name = normalizeIdentifier(name);
        List<String[]> rows = new ArrayList<String[]>();
        // columns grouped by the owning table; a name found in several schemas shows the current one's
        Map<String, List<String[]>> byTable = new java.util.LinkedHashMap<String, List<String[]>>();
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            String esc = md.getSearchStringEscape();
            // Both names go through DBUtil.likeLiteral with the driver's search-string escape
            // before they are used as getColumns patterns.
            try (java.sql.ResultSet rs = md.getColumns(null, DBUtil.likeLiteral(schema, esc), DBUtil.likeLiteral(name, esc), null)) {
                while (rs.next()) {
                    String type = rs.getString("TYPE_NAME");
                    int size = rs.getInt("COLUMN_SIZE");
                    int scale = rs.getInt("DECIMAL_DIGITS");
                    String t = type == null ? "" : type.toUpperCase(Locale.US);
                    // Character types and RAW show their size, and numeric types show their
                    // precision plus any positive scale: NUMBER with size 10 and 2 digits gives
                    // NUMBER(10,2), and VARCHAR2 with size 30 gives VARCHAR2(30).
                    if (t.contains("CHAR") || t.equals("RAW")) {
                        t = t + "(" + size + ")";
                    } else if ((t.equals("NUMBER") || t.equals("NUMERIC") || t.equals("DECIMAL")) && size > 0) {
                        t = t + "(" + size + (scale > 0 ? "," + scale : "") + ")";
                    }
                    String nullable = "NO".equalsIgnoreCase(rs.getString("IS_NULLABLE")) ? "NOT NULL" : "";
                    // Columns are grouped by catalog and schema joined with a dot; the
                    // LinkedHashMap keeps the driver's row order.
                    String owner = rs.getString("TABLE_CAT") + "." + rs.getString("TABLE_SCHEM");
                    byTable.computeIfAbsent(owner, k -> new ArrayList<String[]>())
                            .add(new String[] { rs.getString("COLUMN_NAME"), nullable, t });
                }
            }
        } catch (SQLException e) {
            context.writeln(e.getMessage());
            return;
        }
        if (!byTable.isEmpty()) {
            String current = null;
            try {
                // getSchema is a JDBC 4.1 method, so an older driver may throw a LinkageError such
                // as AbstractMethodError. The error is only logged, and the first group found is
                // used.
                current = conn.getCatalog() + "." + conn.getSchema();
            } catch (SQLException | LinkageError e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }
            // The current schema's group wins when it is present; otherwise the first group
            // returned is used.
            rows = byTable.containsKey(current) ? byTable.get(current) : byTable.values().iterator().next();
        }
        if (rows.isEmpty()) {
            context.writeln("ERROR:");
            context.writeln("ORA-04043: object " + rest.trim() + " does not exist");
            return;
        }
        // The name column is at least 4 wide so that it fits the Name header.
        int w = 4;
        for (String[] r : rows) {
            w = Math.max(w, r[0].length());
        }
        context.writeln(String.format("%-" + w + "s %-8s %s", "Name", "Null?", "Type"));
        context.writeln(String.format("%-" + w + "s %-8s %s", "-".repeat(w), "--------", "-".repeat(25)));
        for (String[] r : rows) {
            // Trailing spaces are trimmed from each row.
            context.writeln(String.format("%-" + w + "s %-8s %s", r[0], r[1], r[2]).replaceAll("\\s+$", ""));
        }
    }

    private static String normalizeIdentifier(String s) {
        // A double-quoted identifier keeps its exact case without the quotes; any other identifier
        // is uppercased.
        String t = s.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        return t.toUpperCase(Locale.US);
    }

    private String bindValue(String name) {
        // Null when no bind of that name is declared.
        Bind b = getScriptRunnerContext().getVarMap().get(name.toUpperCase(Locale.US));
        return b == null ? null : b.getValue();
    }

    private void host(String sql) {
        ScriptRunnerContext context = getScriptRunnerContext();
        // For '!', '$' or HOST, the command is whatever follows the marker or the word.
        String command = restAfterCommandWord(sql).trim();
        if (command.isEmpty()) {
            return;
        }
        // Runs through cmd /c on Windows and sh -c elsewhere, with errors merged into the output
        // and the current working folder as the directory.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("windows");
        ProcessBuilder pb = windows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
        pb.redirectErrorStream(true);
        pb.directory(new File(FileUtils.getCWD(context)));
        try {
            Process p = pb.start();
            // Closing the child's input gives it end of input at once, so a command that reads
            // input does not wait on it.
            p.getOutputStream().close();
            // All output is read before waitFor, so the child cannot block on a full pipe; each
            // line is written to the context.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    context.writeln(line);
                }
            }
            int rc = p.waitFor();
            // The exit code is handed to the context as the OS error status.
            context.setOsError(rc);
        } catch (IOException e) {
            context.writeln(e.getMessage());
            // A process that cannot start has its error printed and is passed to
            // ScriptUtils.doWhenever.
            ScriptUtils.doWhenever(context, null, conn, false);
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag; the exit code is then not recorded.
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ nested scripts

    /** @file args, @@file args (relative to this script's folder), START file args. */
    private void runScript(ISQLCommand cmd, String rest) {
        ScriptRunnerContext context = getScriptRunnerContext();
        String[] args = ScriptParser.getTokens(rest.trim());
        // With no tokens the error is printed and nothing runs.
        if (args.length == 0) {
            context.writeln("SP2-1506: START, @ or @@ command has no arguments");
            return;
        }
        int depth = 0;
        Object d = context.getProperty(ScriptRunnerContext.SCRIPT_DEPTH);
        if (d instanceof Integer) {
            depth = (Integer) d;
        }
        // Depth counts enclosing scripts: at depth 20 a further @ is refused, so at most 20
        // scripts nest under the top one.
        if (depth >= MAX_NEST) {
            context.writeln(ScriptRunnerDbArb.getString("MAX_NEST"));
            return;
        }
        String name = unquote(args[0]);
        boolean nestedRef = cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_ATNESTED;
        InputStream script = null;
        String path = null;
        String folder = null;
        try {
            // An http or ftp name is opened as a URL, and its folder is the text before the last
            // '/'. Any other name is looked up on disk by findScript.
            if (FileUtils.startsWithHttpOrFtp(name)) {
                script = new java.net.URL(name).openStream();
                path = name;
                int slash = name.lastIndexOf('/');
                folder = slash > 0 ? name.substring(0, slash) : null;
            } else {
                File f = findScript(name, nestedRef);
                if (f != null) {
                    script = new FileInputStream(f);
                    path = f.getCanonicalPath();
                    folder = f.getCanonicalFile().getParent();
                }
            }
        } catch (IOException e) {
            // Any open failure is treated like a missing file below.
            script = null;
        }
        if (script == null) {
            // A missing script marks the statement failed and applies the WHENEVER handling.
            cmd.setFail();
            context.writeln("SP2-0310: unable to open file: \"" + name + "\"");
            ScriptUtils.doWhenever(context, cmd, conn, false);
            return;
        }
        Map<String, String> map = context.getMap();
        // Arguments after the name are unquoted and define 1, 2 and so on: '@x.sql a b' sets 1 to
        // a and 2 to b. They remain defined after the script ends.
        for (int i = 1; i < args.length; i++) {
            map.put(String.valueOf(i), unquote(args[i]));
        }
        // Source, top-level flag, depth and script stack are saved here and restored in finally,
        // so an error or EXIT in the child leaves the parent's state intact.
        String prevSource = context.getSourceRef();
        boolean prevTop = context.getTopLevel();
        try {
            // The child shares the context and starts from this executor's connection. Its nested
            // flag keeps it from resetting the shared error state, and its directory lets @@
            // inside it resolve against its own folder.
            ScriptExecutor child = new ScriptExecutor(script, conn);
            child.setScriptRunnerContext(context);
            child.nested = true;
            child.setDirectory(folder);
            context.setSourceRef(path);
            context.setTopLevel(false);
            context.putProperty(ScriptRunnerContext.SCRIPT_DEPTH, depth + 1);
            scriptStack().add(path);
            child.run();
            // A connection change made inside the child carries over to the remaining statements
            // here.
            if (child.getConn() != conn) {
                conn = child.getConn();
            }
        } finally {
            try {
                script.close();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }
            context.putProperty(ScriptRunnerContext.SCRIPT_DEPTH, depth);
            scriptStack().remove(scriptStack().size() - 1);
            context.setSourceRef(prevSource);
            context.setTopLevel(prevTop);
        }
    }

    /** The running scripts, outermost first, as SHOW SCRIPTS reads them. */
    @SuppressWarnings("unchecked")
    private List<String> scriptStack() {
        // The add in runScript and the removal of the last element in its finally keep the list in
        // call order, innermost last.
        return (List<String>) getScriptRunnerContext().getProperty(ScriptRunnerContext.APPINFOARRAYLIST);
    }

    private static String unquote(String s) {
        // Removes one pair of matching double or single quotes.
        if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'")))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private File findScript(String name, boolean relativeToScript) {
        ScriptRunnerContext context = getScriptRunnerContext();
        List<String> candidates = new ArrayList<String>();
        candidates.add(name);
        // A name whose last path segment has no dot also gets the SUFFIX property's extension, sql
        // by default: 'x' tries x then x.sql, and 'dir.v/x' also tries dir.v/x.sql.
        if (name.indexOf('.', Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1) < 0) {
            Object suffix = context.getProperty(ScriptRunnerContext.SUFFIX);
            candidates.add(name + "." + (suffix == null ? "sql" : suffix.toString()));
        }
        // Search folders: for @@ the calling script's folder comes before the working folder, and
        // for @ and START it comes after. Then come the SQLPATH provider's folders, or else the
        // SQLPATH environment variable split on the path separator, with empty entries skipped.
        List<File> dirs = new ArrayList<File>();
        if (relativeToScript && directory != null) {
            dirs.add(new File(directory));
        }
        dirs.add(new File(FileUtils.getCWD(context)));
        if (!relativeToScript && directory != null) {
            dirs.add(new File(directory));
        }
        ProviderForSQLPATH provider = SQLPLUSUtil.getSqlpathProvider();
        if (provider != null && provider.getSQLPATH() != null) {
            for (String p : provider.getSQLPATH()) {
                dirs.add(new File(p));
            }
        } else {
            String sqlpath = System.getenv("SQLPATH");
            if (sqlpath != null) {
                for (String p : sqlpath.split(File.pathSeparator)) {
                    if (!p.isEmpty()) {
                        dirs.add(new File(p));
                    }
                }
            }
        }
        // Candidates form the outer loop, so the exact name in any folder beats the suffixed name
        // in the first folder; an absolute candidate is checked only as itself.
        for (String c : candidates) {
            File f = new File(c);
            if (f.isAbsolute()) {
                if (f.isFile()) {
                    return f;
                }
                continue;
            }
            for (File dir : dirs) {
                File g = new File(dir, c);
                if (g.isFile()) {
                    return g;
                }
            }
        }
        // Null means no candidate exists as a file in any folder.
        return null;
    }
}
