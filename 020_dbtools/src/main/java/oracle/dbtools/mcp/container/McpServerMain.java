package oracle.dbtools.mcp.container;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The shell's {@code -mcp} start: serves MCP on a pair of streams until the client closes its
 * end of the input.
 */
public final class McpServerMain {

    private McpServerMain() {
    }

    /** Serves on standard input/output with a fresh shell context. */
    public static void main(String[] args) throws InterruptedException {
        start(new ScriptRunnerContext(), System.in, System.out);
    }

    /**
     * Serves MCP for the context on the streams and returns when the input ends. The context's
     * own output is sent to standard error, since the output stream carries the protocol.
     */
    public static void start(ScriptRunnerContext ctx, InputStream in, OutputStream out) throws InterruptedException {
        // Buffered standard error takes the shell's own output; anything else written to out would
        // be mixed into the protocol stream the client parses.
        ctx.setOutputStreamWrapper(new BufferedOutputStream(System.err));
        CountDownLatch closed = new CountDownLatch(1);
        Mcp.Stdio container = McpStdioContainer.builder()
                .set(ScriptRunnerContext.class, ctx)
                .input(in)
                .output(out)
                .onClose(closed::countDown)
                .build();
        try {
            // Blocks until the transport closes, usually when the client ends its input; an
            // interrupt also leaves, and the container is still closed.
            closed.await();
        } finally {
            container.close();
        }
    }
}
