package oracle.dbtools.raptor.newscriptrunner.settings;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Runtime context passed to setting apply callbacks. It carries the active SQLcl
 * context, the current connection when one is available, and the command being
 * processed when one is relevant.
 */
public class SettingsContext {

    private final ScriptRunnerContext ctx;
    private final Connection conn;
    private final ISQLCommand cmd;

    /**
     * No argument is checked; the connection and command may be null, as the getters state.
     */
    private SettingsContext(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        this.ctx = ctx;
        this.conn = conn;
        this.cmd = cmd;
    }

    /**
     * Creates a settings context for an optional command.
     *
     * @param conn active connection
     * @param ctx script runner context
     * @param cmd command currently being executed, if any
     * @return populated context
     */
    public static SettingsContext of(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        return new SettingsContext(conn, ctx, cmd);
    }

    /**
     * Creates a settings context without an active command.
     *
     * @param conn active connection
     * @param ctx script runner context
     * @return populated context
     */
    public static SettingsContext of(Connection conn, ScriptRunnerContext ctx) {
        // Same as passing a null command to the three-argument form.
        return of(conn, ctx, null);
    }

    /** @return script runner context */
    public ScriptRunnerContext getScriptRunnerContext() {
        return ctx;
    }

    /** @return active connection, or {@code null} when disconnected */
    public Connection getConnection() {
        return conn;
    }

    /** @return active command, or {@code null} when no command is being processed */
    public ISQLCommand getCommand() {
        return cmd;
    }
}
