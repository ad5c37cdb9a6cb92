// Stand-in for the maker's log-to-stream handler (oracle.dbtools.util.LogHandler).
package oracle.dbtools.util;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Writes log records, formatted one per line, to a stream (flushed after each record).
 */
public class LogHandler extends StreamHandler {

    public LogHandler(OutputStream out) {
        this(out, Level.INFO);
    }

    public LogHandler(OutputStream out, Level level) {
        super(out, new SimpleFormatter());
        setLevel(level);
    }

    @Override
    public synchronized void publish(java.util.logging.LogRecord record) {
        super.publish(record);
        flush();
    }
}
