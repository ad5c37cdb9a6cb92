// Stand-in for the maker's log output handler (oracle.dbtools.logging.LogPaneHandler).
package oracle.dbtools.logging;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * The one handler that shows log records to the user: it writes them, formatted, to the
 * standard error stream.
 */
public final class LogPaneHandler extends Handler {
    private static final LogPaneHandler INSTANCE = new LogPaneHandler();

    private LogPaneHandler() {
        setFormatter(new SimpleFormatter());
    }

    public static LogPaneHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) {
            return;
        }
        PrintStream err = System.err;
        try {
            err.print(getFormatter().format(record));
        } catch (RuntimeException e) {
            reportError(e.getMessage(), e, java.util.logging.ErrorManager.FORMAT_FAILURE);
        }
    }

    @Override
    public void flush() {
        System.err.flush();
    }

    @Override
    public void close() {
        flush();
    }
}
