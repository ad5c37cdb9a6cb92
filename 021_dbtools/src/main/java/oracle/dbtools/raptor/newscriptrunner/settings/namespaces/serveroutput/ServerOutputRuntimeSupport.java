/*
 * Applies the SERVEROUTPUT settings to an Oracle session and collects DBMS_OUTPUT after commands.
 * The handlers for enabled, size and unlimited read the current values from the Settings service
 * on the ScriptRunnerContext and call dbms_output.enable or disable through DBUtil. The watcher
 * handler re-enables output on CONNECT and otherwise fetches pending output through
 * coreEndWatcher. Fetched text is shaped by the FORMAT setting against the linesize property, then
 * written to the output stream and pushed to the pane. The nolog property makes every handler skip
 * database work.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.serveroutput;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.JSONWrapBufferedOutputStream;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.jdbc.OracleConnection;

public final class ServerOutputRuntimeSupport {
    private static final Logger LOGGER = Logger.getLogger(ServerOutputRuntimeSupport.class.getName());

    private ServerOutputRuntimeSupport() {
    }

    /**
     * Returns false when there is no runner context or the value is not a Boolean. wasEnabled is
     * read from Settings on entry, so the flush below runs only on an off-to-on change.
     */
    static boolean handleEnabled(SettingsContext settingsContext, SettingPath path, Object value) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        if (ctx == null || !(value instanceof Boolean)) {
            return false;
        }

        Settings settings = ctx.getService(Settings.class);
        boolean wasEnabled = currentEnabled(settings);
        boolean enabled = (Boolean) value;
        Connection conn = settingsContext.getConnection();

        // Under nolog the change is accepted with no database call.
        if (isNoLog(ctx)) {
            return true;
        }

        // When enabling, the buffer size comes from currentSize. A failed PL/SQL call rejects the
        // change and skips the steps below.
        boolean ok = enabled
                ? enableDbmsOutput(conn, currentSize(settings))
                : disableDbmsOutput(conn);
        if (!ok) {
            return false;
        }

        // Output already pending when the setting turns on goes only to the pane through
        // flushOnSwitchOn, not to the output stream.
        if (enabled && !wasEnabled) {
            flushOnSwitchOn(conn, ctx);
        }

        if (!enabled && ctx.getProperty("script.runner.jline") == null) {
            ctx.enableDbmsOutput();
        }

        return true;
    }

    /**
     * The value is only type-checked. The size sent to the database is read back through
     * currentSize, and enable is re-issued only while serveroutput is on. Otherwise the size is
     * used the next time handleEnabled turns output on.
     */
    static boolean handleSize(SettingsContext settingsContext, SettingPath path, Object value) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        if (ctx == null || !(value instanceof Integer)) {
            return false;
        }

        Settings settings = ctx.getService(Settings.class);
        if (!isNoLog(ctx)
                && settings != null
                && Boolean.TRUE.equals(settings.getSettingValue(ServerOutputNamespace.ENABLED_PATH))) {
            return enableDbmsOutput(settingsContext.getConnection(), currentSize(settings));
        }

        return true;
    }

    /**
     * Follows the same pattern as handleSize: while serveroutput is on, it re-issues enable with
     * currentSize. The Boolean value itself is not passed on.
     */
    static boolean handleUnlimited(SettingsContext settingsContext, SettingPath path, Object value) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        if (ctx == null || !(value instanceof Boolean)) {
            return false;
        }

        Settings settings = ctx.getService(Settings.class);
        if (!isNoLog(ctx)
                && settings != null
                && Boolean.TRUE.equals(settings.getSettingValue(ServerOutputNamespace.ENABLED_PATH))) {
            return enableDbmsOutput(settingsContext.getConnection(), currentSize(settings));
        }

        return true;
    }

    /**
     * A CONNECT command returns handleConnect's result. Any other command triggers a fetch, and
     * this handler then always returns false.
     */
    static boolean handleWatcher(SettingsContext settingsContext, SettingPath path, Object value) {
        ISQLCommand command = settingsContext.getCommand();
        if (command != null && command.getStmtSubType() == SQLCommand.StmtSubType.G_S_CONNECT) {
            return handleConnect(settingsContext);
        }

        coreEndWatcher(settingsContext.getConnection(), settingsContext.getScriptRunnerContext(), command);
        return false;
    }

    /**
     * Returns true when there is nothing to do: no context, or serveroutput off. The connection
     * comes from ctx.getCurrentConnection, not from the settings context. Only an OracleConnection
     * outside nolog gets enable, and on failure the last DBUtil exception is written to the user.
     */
    static boolean handleConnect(SettingsContext settingsContext) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        if (ctx == null) {
            return true;
        }

        Settings settings = ctx.getService(Settings.class);
        if (!currentEnabled(settings)) {
            return true;
        }

        Connection conn = ctx.getCurrentConnection();
        if ((conn instanceof OracleConnection)
                && !isNoLog(ctx)
                && !enableDbmsOutput(conn, currentSize(settings))) {
            ctx.write("SET SERVEROUTPUT ON: " + lastException(conn));
            return false;
        }

        return true;
    }

    /**
     * The watcher runs for CONNECT commands, or when serveroutput is on or the dbmsouputpane
     * property is Boolean.TRUE. Without a context it is off.
     */
    static boolean isWatcherEnabled(SettingsContext settingsContext) {
        ISQLCommand command = settingsContext.getCommand();
        if (command != null && command.getStmtSubType() == SQLCommand.StmtSubType.G_S_CONNECT) {
            return true;
        }

        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        Settings settings = ctx == null ? null : ctx.getService(Settings.class);
        return ctx != null
                && (currentEnabled(settings)
                || Boolean.TRUE.equals(ctx.getProperty("script.runner.dbmsouputpane")));
    }

    static boolean currentEnabled(Settings settings) {
        return settings != null && Boolean.TRUE.equals(settings.getSettingValue(ServerOutputNamespace.ENABLED_PATH));
    }

    static boolean currentOptimized(Settings settings) {
        return settings != null && Boolean.TRUE.equals(settings.getSettingValue(ServerOutputNamespace.OPTIMIZED_PATH));
    }

    /**
     * Falls back to DEFAULT_SIZE when Settings is absent or the stored value is not an Integer,
     * for example a String.
     */
    static int currentSize(Settings settings) {
        if (settings == null) {
            return ServerOutputNamespace.DEFAULT_SIZE;
        }
        Object configuredSize = settings.getSettingValue(ServerOutputNamespace.SIZE_PATH);
        return configuredSize instanceof Integer ? (Integer) configuredSize : ServerOutputNamespace.DEFAULT_SIZE;
    }

    static boolean currentUnlimited(Settings settings) {
        return settings != null && Boolean.TRUE.equals(settings.getSettingValue(ServerOutputNamespace.UNLIMITED_PATH));
    }

    /**
     * Defaults to VERBATIM, so format always receives a non-null style.
     */
    static String currentFormat(Settings settings) {
        if (settings == null) {
            return "VERBATIM";
        }
        Object configuredFormat = settings.getSettingValue(ServerOutputNamespace.FORMAT_PATH);
        return configuredFormat instanceof String ? (String) configuredFormat : "VERBATIM";
    }

    /*
     * Fetches pending DBMS_OUTPUT after a command has run, writes it to the
     * output stream when serveroutput is on and pushes it to the output pane.
     */
    public static void coreEndWatcher(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // The prop_dbms_output_called marker limits the fetch to once per command, even if this is
        // reached several times. A null command bypasses the marker.
        if (ctx == null || isNoLog(ctx)) {
            return;
        }
        if (cmd !=null) {
            if (cmd.getProperty("prop_dbms_output_called") != null) {
                return;
            }
            cmd.setProperty("prop_dbms_output_called", Boolean.TRUE);
        }
        Settings settings = ctx.getService(Settings.class);
        boolean optimized = currentOptimized(settings);

        // In optimized mode, skip the fetch for commands that are not expected to produce output
        if (optimized && shouldSkipOptimizedCommand(cmd)) {
            return;
        }
        if (conn instanceof OracleConnection) {
            // The value "\n" means nothing to emit. It stays unchanged when serveroutput is off
            // and no pane is registered, or over an HTTP connection, and the check below then
            // returns.
            String output = "\n";
            Boolean paneRegistered = (Boolean)ctx.getProperty("script.runner.dbmsouputpane");
            boolean enabled = currentEnabled(settings);
            // With only the pane registered, output is fetched and pushed to the pane but not
            // written to the stream.
            if ((enabled || Boolean.TRUE.equals(paneRegistered)) &&
                    !ScriptUtils.isHttpCon(conn, ctx)) {
                output = format(ctx, DBUtil.getInstance(conn).getDBMSOUTPUT(), currentFormat(settings));
            }
            if ("\n".equals(output) || "\r\n".equals(output)) {
                return;
            }

            try {
                if (enabled) {
                    // A JSON-wrapping stream also gets a dbmsOutput field through addStmtInfo,
                    // besides the raw bytes written next.
                    if (ctx.getOutputStream() instanceof JSONWrapBufferedOutputStream) {
                        ((JSONWrapBufferedOutputStream) ctx.getOutputStream()).addStmtInfo(getDBMSOUTPUTJSON(output));
                    }
                    ctx.getOutputStream().write(ctx.stringToByteArrayForScriptRunnerNonStatic(output));
                }
                ctx.pushDbmsOutput(output);
            } catch (IOException e) {
                // The message logged is the first stack frame. If the write fails, the pane push
                // is skipped.
                LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            }
        }
    }

    /**
     * A null or failed command, and CALL or EXECUTE, are never skipped. Anything else is skipped
     * if it is not SQL or PL/SQL, is SQL other than SELECT or WITH, is ALTER, is a create, is not
     * executable, or is the bare null block. For example, an executable SELECT that is not a
     * create is fetched.
     */
    private static boolean shouldSkipOptimizedCommand(ISQLCommand cmd) {
        if (cmd == null || cmd.isFail()) {
            return false;
        }
        return cmd.getStmtSubType() != SQLCommand.StmtSubType.G_S_CALL &&
                cmd.getStmtSubType() != SQLCommand.StmtSubType.G_S_EXECUTE &&
                (cmd.getStmtType() != SQLCommand.StmtType.G_C_SQL && cmd.getStmtType() != SQLCommand.StmtType.G_C_PLSQL ||
                        (cmd.getStmtType() == SQLCommand.StmtType.G_C_SQL &&
                                cmd.getStmtSubType() != SQLCommand.StmtSubType.G_S_SELECT && cmd.getStmtSubType() != SQLCommand.StmtSubType.G_S_WITH) ||
                        cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_ALTER ||
                        cmd.isCreateCmd() ||
                        !cmd.getExecutable() ||
                        "begin\nnull;\nend;".equals(cmd.getLoweredTrimmedSQL()));
    }

    /**
     * A null connection counts as success. The first getLastException result is discarded, so only
     * the exception read after execute decides the outcome. For example, a size of 20000 builds
     * "begin dbms_output.enable(20000); end;".
     */
    private static boolean enableDbmsOutput(Connection conn, int val) {
        if (conn == null) {
            return true;
        }
        DBUtil dbinst = DBUtil.getInstance(conn);
        dbinst.getLastException();
        dbinst.execute("begin dbms_output.enable(" + val + "); end;", (List) null);
        SQLException ex = dbinst.getLastException();
        if (ex != null) {
            LOGGER.log(Level.WARNING, ex.getLocalizedMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Uses the same success check as enableDbmsOutput, around dbms_output.disable.
     */
    private static boolean disableDbmsOutput(Connection conn) {
        if (conn == null) {
            return true;
        }
        DBUtil dbinst = DBUtil.getInstance(conn);
        dbinst.getLastException();
        dbinst.execute("begin dbms_output.disable(); end;", (List) null);
        SQLException ex = dbinst.getLastException();
        if (ex != null) {
            LOGGER.log(Level.WARNING, ex.getLocalizedMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Yields an empty string when there is no connection or no recorded exception, so the error
     * message never contains null.
     */
    private static String lastException(Connection conn) {
        if (conn == null) {
            return "";
        }
        SQLException ex = DBUtil.getInstance(conn).getLastException();
        return ex == null ? "" : ex.getLocalizedMessage();
    }

    /**
     * Flushes DBMS Output on the occasion of ON toggle
     *
     * @param conn
     * @param ctx
     */
    private static void flushOnSwitchOn(Connection conn, ScriptRunnerContext ctx) {
        // Sends output to the pane only, never to the output stream. Over HTTP it fetches nothing
        // and returns at the blank check.
        if (ctx == null || isNoLog(ctx)) {
            return;
        }
        if (conn instanceof OracleConnection) {
            Settings settings = ctx.getService(Settings.class);

            String output = "\n";
            DBUtil dbinst = DBUtil.getInstance(conn);
            if (!ScriptUtils.isHttpCon(conn, ctx)) {
                output = format(ctx, dbinst.getDBMSOUTPUT(), currentFormat(settings));
            }
            // eat blank lines
            if ("\n".equals(output) || "\r\n".equals(output)) {
                return;
            }

            ctx.pushDbmsOutput(output);
        }
    }

    /**
     * Null input becomes an empty string. A missing linesize, or -1, means no limit. The wrap
     * width argument is fixed at 8 + 1997 = 2005. Any unknown style falls to verbatim.
     */
    private static String format(ScriptRunnerContext ctx, String rawInString, String formatStyle) {
        if (rawInString == null) {
            return "";
        }
        StringBuffer rawIn = new StringBuffer(rawInString);

        Integer linesize = (Integer) ctx.getProperty("linesize");
        if (linesize ==null || linesize.intValue() == -1) {
            linesize = Integer.MAX_VALUE;
        }
        StringBuffer retVal;
        switch (formatStyle) {
            case "WRAPPED":
                retVal = ScriptUtils.wrap(8 + 1997, linesize, rawIn);
                break;
            case "WORD_WRAPPED":
                retVal = ScriptUtils.wordwrap(8 + 1997, linesize, rawIn , Integer.MAX_VALUE);
                break;
            case "TRUNCATED":
                retVal = truncLines(rawIn, linesize);
                break;
            case "VERBATIM":
                //fall through
            default: // Verbatim, no wrapping
                retVal = rawIn;
                break;
        }
        if (retVal == null) {
            return null;
        }
        return retVal.toString();
    }

    /**
     * Walks the buffer line by line on "\n". Lines shorter than linesize are kept whole, with
     * their terminator. Longer lines are cut to linesize characters and a newline is re-added,
     * restoring "\r\n" when the original line ended in \r. For example, with linesize 3,
     * "abcdef\n" becomes "abc\n".
     */
    private static StringBuffer truncLines(StringBuffer buf, int linesize) {
        StringBuffer output = new StringBuffer();
        if (buf == null) {
            return output;
        }

        int intMax = buf.length();
        int curPos = -1;
        int nextPos = 0;
        while ((nextPos = buf.indexOf("\n", curPos + 1)) != -1) {
            int thislinesize = nextPos - (curPos + 1);
            if (thislinesize < linesize) {
                output.append(buf.substring(curPos + 1, nextPos + 1));
            } else {
                boolean wasr = false;
                // make it so we preserve the CR that should be there
                if (nextPos > 0 && (thislinesize != linesize)) {
                    wasr = (buf.charAt(nextPos - 1) == '\r');
                }
                //truncate the line to the correct size
                output.append(buf.substring(curPos + 1, (curPos + 1) + linesize));
                output.append(wasr ? "\r\n" : "\n");
            }
            curPos = nextPos;
        }
        //append the remaining chars, truncated to the line size
        if ((curPos + 1) < intMax) {
            if ((intMax - curPos) <= linesize) {
                output.append(buf.substring(curPos + 1));
            } else {
                output.append(buf.substring(curPos + 1, (curPos + 1) + linesize));
            }
        }
        return output;
    }

    /**
     * Builds the JSON fragment "dbmsOutput": followed by the quoted text, for addStmtInfo.
     */
    private static String getDBMSOUTPUTJSON(String output) {
        return "\"dbmsOutput\":" + JSONWrapBufferedOutputStream.quote(output, true);
    }

    /**
     * nolog holds only when the property is exactly Boolean.TRUE.
     */
    private static boolean isNoLog(ScriptRunnerContext ctx) {
        return ctx != null && Boolean.TRUE.equals(ctx.getProperty("script.runner.sqlplus.nolog"));
    }
}
