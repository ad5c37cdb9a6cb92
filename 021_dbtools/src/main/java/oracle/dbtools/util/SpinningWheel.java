// Stand-in for the maker's busy indicator (oracle.dbtools.util.SpinningWheel); kept in 021 because it writes to a ScriptRunnerContext.
package oracle.dbtools.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A spinning |/-\ drawn in place on an interactive console while a long task runs; nothing is
 * drawn when the output is not a console (scripts, pipes, tests). One wheel at a time.
 */
public final class SpinningWheel {
    /** Milliseconds between two frames. */
    public static final long step = 150L;

    private static final char[] FRAMES = { '|', '/', '-', '\\' };
    private static Thread wheel;

    private SpinningWheel() {
    }

    /** Spins on the context's output when the shell runs on a console. */
    public static void start(ScriptRunnerContext ctx) {
        if (ctx != null && ctx.isCommandLine()) {
            start(ctx.getOutputStream());
        }
    }

    /** Spins on standard output. */
    public static void start() {
        start(System.out);
    }

    /** Spins on the stream when there is a console. */
    public static synchronized void start(OutputStream out) {
        // A second start while a wheel spins is ignored, as is a start without a console.
        if (out == null || System.console() == null || wheel != null) {
            return;
        }
        Thread t = new Thread(() -> spin(out), "SpinningWheel");
        // Daemon, so a wheel that is never stopped does not keep the JVM alive.
        t.setDaemon(true);
        wheel = t;
        t.start();
    }

    /** Stops the wheel; its last frame is erased. */
    public static synchronized void stop() {
        Thread t = wheel;
        // Cleared before the interrupt, so a new start can begin at once while the old thread
        // still writes its erase.
        wheel = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private static void spin(OutputStream out) {
        int i = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // The backspace returns the cursor to the frame, so the next frame overwrites it.
                write(out, FRAMES[i++ % FRAMES.length] + "\b");
                Thread.sleep(step);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then falls through to the erase.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // A broken output ends the spin without the erase.
            return;
        }
        try {
            write(out, " \b");
        } catch (IOException e) {
            // output gone
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        // Keeps a frame's bytes together against other writes that lock this same stream.
        synchronized (out) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
