package oracle.dbtools.extension.rcv.workflows;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.logging.LogManager;

/**
 * A java.util.logging logger paired with the file it writes to. Console output depends on the
 * handlers LogManager attached: INFO and SEVERE print with a timestamp, WARNING prints bare.
 */
public class WorkflowLogger {
    private final Logger logger;
    private final String logFile;

    public WorkflowLogger(Logger logger, String logFile) {
        this.logger = logger;
        this.logFile = logFile;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getLogFile() {
        return logFile;
    }

    /**
     * Logs the message without a timestamp on the console.
     */
    public void log(Level level, String message) {
        // NO_TIME travels as the record parameter, which tells LogManager's console handler to
        // leave out the timestamp.
        logger.log(level, message, LogManager.NO_TIME);
    }

    public void info(String message) {
        // Goes through log, so it also prints without a timestamp.
        log(Level.INFO, message);
    }

    /**
     * Logs the message with a timestamp on the console.
     */
    public void logWithTs(Level level, String message) {
        logger.log(level, message);
    }
}
