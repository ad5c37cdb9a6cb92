package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Base of every rcv command. A workflow is built by its Builder from the parsed command, checked
 * with isApplicable(), run (under a file lock when it names one) and finished with onFinish();
 * handleFailure() runs when run() throws. Output goes through a WorkflowLogger that writes to the
 * console and to a log file named after the sub-command.
 *
 * @param <T> the value run() produces
 */
public abstract class Workflow<T> {
    /**
     * Workflows that need a database connection hide this with their own constant.
     */
    public static boolean REQUIRES_CONNECTION = false;

    private final RCVCommand.SubCommand rcvCommand;
    private final Connection conn;
    private final ScriptRunnerContext ctx;
    private WorkflowLogger logger;
    private WorkflowLogger quietLogger;

    protected Workflow(RCVCommand.SubCommand rcvCommand, Connection conn, ScriptRunnerContext ctx) {
        this.rcvCommand = rcvCommand;
        this.conn = conn;
        this.ctx = ctx;
    }

    public abstract T run();

    /**
     * Whether the command applies in the current state; a workflow that does not apply is skipped.
     */
    public boolean isApplicable() {
        return true;
    }

    /**
     * Runs the workflow while holding the lock file named by getLockFileName(), waiting up to
     * getLockTimeout() seconds for another process to release it. Without a lock file name the
     * workflow simply runs.
     */
    public T runWithLock() {
        String lockFileName = getLockFileName();
        if (lockFileName == null) {
            return run();
        }
        ProcessLock lock = new ProcessLock(lockFileName, getLockTimeout());
        // The callback receives the pid of the holding process; orElse(null) makes a run that did
        // not happen return null.
        return lock.execute(this::run, pid -> getLogger().log(Level.WARNING,
                String.format("Another process (%d) is running %s; try again later.", pid, rcvCommand)))
                .orElse(null);
    }

    /**
     * Called when run() failed; nothing to undo by default.
     */
    public void handleFailure() {
    }

    /**
     * Called after the workflow ended, failed or not.
     */
    public void onFinish() {
    }

    /**
     * Prepares state a workflow needs before running; nothing by default.
     */
    public void initState() {
    }

    /**
     * Lock file that keeps two processes from running the same command at once, or null for none.
     */
    public String getLockFileName() {
        return null;
    }

    /**
     * Seconds to wait for the lock.
     */
    public int getLockTimeout() {
        // One minute by default; commands that hold the lock longer override this.
        return 60;
    }

    public WorkflowLogger getLogger() {
        // Created on first use, so getDefaultLogFile, which may query the database, runs only once
        // something is logged.
        if (logger == null) {
            logger = LogManager.getLogger(getDefaultLogFile());
        }
        return logger;
    }

    /**
     * A logger on the same file that does not print to the console, for nested workflows and
     * checks.
     */
    public WorkflowLogger getQuietLogger() {
        if (quietLogger == null) {
            // Built from the main logger's file, so it follows whatever logger setLogger
            // installed; false keeps it off the console.
            quietLogger = LogManager.getLogger(getLogger().getLogFile(), false);
        }
        return quietLogger;
    }

    public void setLogger(WorkflowLogger logger) {
        this.logger = logger;
        // Cleared so the next getQuietLogger call rebuilds it on the new logger's file.
        this.quietLogger = null;
    }

    public boolean loggerIsActive() {
        return logger != null;
    }

    private String getDefaultLogFile() {
        String jobType = rcvCommand.toString();
        if (conn != null) {
            // Logs are kept per database when its unique name can be read, otherwise per command
            // only.
            String dbUniqueName = DatabaseUtils.getDbUniqueName(conn);
            if (dbUniqueName != null) {
                return LogManager.getLogFile(jobType, dbUniqueName);
            }
        }
        return LogManager.getLogFile(jobType);
    }

    public void logException(Exception e) {
        logException(e, getLogger().getLogger());
    }

    /**
     * Writes the exception with its stack trace to the log file only.
     */
    public static void logException(Throwable e, Logger logger) {
        if (e == null || logger == null) {
            return;
        }
        // String.valueOf turns a null message into the text "null", so the record still carries
        // the stack trace.
        logger.log(Level.FINE, String.valueOf(e.getMessage()), e);
    }

    /**
     * Prints a result: failures at SEVERE, everything else at INFO. A result without a message
     * prints its status.
     */
    public void logResult(Result result) {
        if (result == null) {
            return;
        }
        String message = result.getMessage();
        if (message == null) {
            message = String.valueOf(result.getStatus());
        }
        Level level = result.getStatus() == Status.FAILED ? Level.WARNING : Level.INFO;
        getLogger().log(level, message);
    }

    /**
     * Prints an object as indented JSON.
     */
    public void logJson(Object object) {
        // A new mapper per call: null fields are left out, empty beans print as {} instead of
        // failing, and dates print as text, not epoch numbers.
        ObjectMapper mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .enable(SerializationFeature.INDENT_OUTPUT);
        try {
            getLogger().log(Level.INFO, mapper.writeValueAsString(object));
        } catch (JsonProcessingException e) {
            // When serialisation fails, the trace goes to the file and the object's toString is
            // printed, so the caller still sees output.
            logException(e);
            getLogger().log(Level.INFO, String.valueOf(object));
        }
    }

    public Connection getConnection() {
        return conn;
    }

    public ScriptRunnerContext getContext() {
        return ctx;
    }

    public RCVCommand.SubCommand getRcvCommand() {
        return rcvCommand;
    }

    /**
     * Builds a workflow either from a parsed command or directly from code.
     *
     * @param <B> the concrete builder type
     */
    public abstract static class Builder<B extends Builder<B>> {
        /**
         * Null for builders made with the code-only constructor, so subclasses check it before
         * reading options.
         */
        private final ParsedCommand parsedCommand;
        private final Connection conn;
        private final ScriptRunnerContext ctx;

        protected Builder(ParsedCommand parsedCommand, Connection conn, ScriptRunnerContext ctx) {
            this.parsedCommand = parsedCommand;
            this.conn = conn;
            this.ctx = ctx;
        }

        protected Builder(Connection conn, ScriptRunnerContext ctx) {
            this(null, conn, ctx);
        }

        /**
         * The parsed command, or null when the builder was created from code.
         */
        public ParsedCommand getParsedCommand() {
            return parsedCommand;
        }

        public Connection getConnection() {
            return conn;
        }

        public ScriptRunnerContext getContext() {
            return ctx;
        }

        public abstract Workflow<?> build();

        /**
         * Returns this as the concrete builder type, so chained calls keep the subclass type.
         */
        public abstract B self();
    }
}
