package oracle.dbtools.raptor.newscriptrunner;

/**
 * Decides whether glogin.sql / login.sql run after a connect. They do not run again while they are
 * already running (a CONNECT inside login.sql would otherwise recurse), nor when the context has
 * switched them off.
 */
public final class LoginAutoExecPolicy {

    /** Set while the login scripts run. */
    public static final String ACTIVE = "sqlcl.login.autoexec.active";
    /** Set to TRUE to never run the login scripts. */
    public static final String DISABLED = "sqlcl.login.autoexec.disabled";

    private LoginAutoExecPolicy() {
    }

    public static boolean shouldRunLoginScripts(ScriptRunnerContext ctx) {
        if (ctx == null) {
            return false;
        }
        // Only Boolean.TRUE counts: a missing key or any other value lets the scripts run.
        return !Boolean.TRUE.equals(ctx.getProperty(ACTIVE)) && !Boolean.TRUE.equals(ctx.getProperty(DISABLED));
    }

    /** Marks the login scripts as running until the returned scope is closed. */
    public static ModeScope activate(ScriptRunnerContext ctx) {
        return new ModeScope(ctx);
    }

    /** Restores the earlier state when closed. */
    public static final class ModeScope implements AutoCloseable {
        private final ScriptRunnerContext ctx;
        private final Object previous;

        private ModeScope(ScriptRunnerContext ctx) {
            this.ctx = ctx;
            // The earlier value, even null, is kept so that a nested scope restores TRUE instead
            // of clearing it.
            this.previous = ctx.getProperty(ACTIVE);
            ctx.putProperty(ACTIVE, Boolean.TRUE);
        }

        @Override
        public void close() {
            // Use in try-with-resources so that a failing login script still restores the mark.
            ctx.putProperty(ACTIVE, previous);
        }
    }
}
