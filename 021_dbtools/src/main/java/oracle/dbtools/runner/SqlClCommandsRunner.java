package oracle.dbtools.runner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Runs shell commands and SQL from code, the way they would run when typed, and hands back what
 * they printed. Built with {@code builder().context(ctx).connection(conn).build()}.
 */
public final class SqlClCommandsRunner {

    private final ScriptRunnerContext ctx;
    private final Connection conn;

    private SqlClCommandsRunner(Builder b) {
        this.ctx = b.ctx;
        this.conn = b.conn;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Runs the script (one or more lines) through the script executor.
     *
     * @return everything the script printed
     */
    public String run(String script) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Buffered, so the byte array is incomplete until the flush below.
        BufferedOutputStream out = new BufferedOutputStream(bytes);
        // A null script runs as an empty one.
        ScriptExecutor executor = new ScriptExecutor(script == null ? "" : script, conn);
        // The context is set only when one was given; the builder accepts null for both context
        // and connection.
        if (ctx != null) {
            executor.setScriptRunnerContext(ctx);
        }
        executor.setOut(out);
        executor.run();
        try {
            // Must come before toByteArray, or the last writes stay in the buffer and are missing
            // from the result.
            out.flush();
        } catch (IOException e) {
            // what was written so far is returned
        }
        // The bytes are always decoded as UTF-8.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public ScriptRunnerContext getContext() {
        return ctx;
    }

    public Connection getConnection() {
        return conn;
    }

    public static final class Builder {
        private ScriptRunnerContext ctx;
        private Connection conn;

        private Builder() {
        }

        public Builder context(ScriptRunnerContext ctx) {
            this.ctx = ctx;
            return this;
        }

        public Builder connection(Connection conn) {
            this.conn = conn;
            return this;
        }

        public SqlClCommandsRunner build() {
            return new SqlClCommandsRunner(this);
        }
    }
}
