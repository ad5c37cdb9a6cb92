/*
 * Adapts a ScriptRunnerContext to the Environment interface, so callers get a resolved path, the
 * current connection, the console line size and a locale from the one context held since
 * construction. Each getter reads the context at call time, so its answers follow later changes to
 * that context.
 */
package oracle.dbtools.raptor.newscriptrunner.util.provider;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.utils.NLSUtils;

class EnvironmentProvider implements Environment {

    private final ScriptRunnerContext ctx;

    EnvironmentProvider(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Path getAbsolutePath(String filePath) {
        // The text returned by prependCD is what gets parsed; the file transformers still call
        // toAbsolutePath on the result themselves.
        return Paths.get(ctx.prependCD(filePath));
    }

    @Override
    public Optional<Connection> getConnection() {
        return Optional.ofNullable(ctx.getCurrentConnection());
    }

    @Override
    public int getConsoleLineSize() {
        // A missing linesize property or text that is not an int makes this throw instead of
        // falling back to a default.
        return Integer.parseInt(ctx.getProperty("linesize").toString());
    }

    @Override
    public Locale getLocale() {
        Locale locale;
        Connection currentConnection = ctx.getCurrentConnection();
        // With no open connection, the JVM default locale replaces the session's NLS locale.
        if (currentConnection != null) {
            locale = NLSUtils.getNLSSessionLocale(currentConnection);
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }

    @Override
    public ScriptRunnerContext getCtx() {
        return ctx;
    }

}
