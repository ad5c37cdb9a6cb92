package oracle.dbtools.raptor.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a tool's progress lines (messages from ToolLoggerResources) to an output stream, and
 * formats elapsed times.
 */
public class ToolLogger {

    private final OutputStream out;

    public ToolLogger(OutputStream out) {
        // The stream may be null; log then writes nothing.
        this.out = out;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** Writes one line; a failing stream is ignored, as progress lines are informational. */
    public void log(String line) {
        if (out == null) {
            return;
        }
        try {
            // Encoded as UTF-8, ended with the platform line separator, and flushed on each line
            // so progress shows as it happens.
            out.write((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // nothing to do
        }
    }

    public void logError(String message) {
        log(ToolLoggerResources.format(ToolLoggerResources.LOG_ERROR, message));
    }

    public void logWarning(String message) {
        log(ToolLoggerResources.format(ToolLoggerResources.LOG_WARNING, message));
    }

    /** The time since {@code start} (milliseconds) as hh:mm:ss.fff. */
    public static String getElapsedTime(long start) {
        // A start in the future counts as 0. 3723004 ms gives "01:02:03.004". Hours do not wrap,
        // so 100 hours prints as "100:...".
        long ms = Math.max(0, System.currentTimeMillis() - start);
        return String.format("%02d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000); //$NON-NLS-1$
    }
}
