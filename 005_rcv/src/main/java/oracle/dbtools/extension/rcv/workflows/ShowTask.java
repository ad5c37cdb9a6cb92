/*
 * Implements the "show task" sub-command by reading the task logs in the directory
 * FleetAgentContext gives for each database and printing them through the workflow logger. The
 * Builder copies the parsed options into a ShowTask and falls back to the connection's
 * DB_UNIQUE_NAME when none is given. databases() then yields either that one name or every
 * database subdirectory. run() calls listRecentTasks() when no task id was given and showTaskLog()
 * otherwise. showTaskLog() hands off to follow() only when following was asked for and the log
 * does not yet hold RMAN's completion line.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * "show task": without -task_id, lists the tasks (task_&lt;id&gt;.log files) of the last 24 hours;
 * with it, prints the last -tail lines of that task's log, and with -follow keeps printing what is
 * added until RMAN reports completion or the log stays unchanged for a minute.
 */
public class ShowTask extends Workflow<Void> {
    /**
     * Hides Workflow.REQUIRES_CONNECTION; false because the logs are local files, and here a
     * connection is used only to look up the database name.
     */
    public static boolean REQUIRES_CONNECTION = false;

    /**
     * Group 1 captures the numeric task id, so task_42.log yields 42; matches() needs the whole
     * file name to fit, so a name like task_42.log.bak is ignored.
     */
    private static final Pattern TASK_LOG_PATTERN = Pattern.compile("task_(\\d+)\\.log");
    private static final Duration RECENT = Duration.ofHours(24);
    private static final Duration FOLLOW_IDLE_LIMIT = Duration.ofMinutes(1);
    /**
     * Its presence marks a task log as finished, which both skips following and ends it.
     */
    private static final String RMAN_COMPLETE = "Recovery Manager complete.";
    /**
     * The pattern is 19 characters long, which is why the LAST_UPDATED column is padded to 19;
     * times are shown in the system's zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * Null when neither the option nor the connection supplies it, in which case every database
     * directory is searched.
     */
    private String dbUniqueName;
    /**
     * Null selects the listing mode of run().
     */
    private Integer taskId;
    /**
     * Trailing lines printed before any following; 25 unless the tail option is given.
     */
    private int tail = 25;
    private boolean follow;

    private ShowTask(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_TASK, conn, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private final ShowTask showTask;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            showTask = new ShowTask(conn, context);
        }

        @Override
        public ShowTask build() {
            // A builder made from code has no parsed command and keeps the defaults, so with no
            // task id run() lists recent tasks.
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                showTask.dbUniqueName = command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
                showTask.taskId = command.getOptionValue(RCVOptions.Options.TASK_ID);
                Integer tail = command.getOptionValue(RCVOptions.Options.TAIL);
                if (tail != null) {
                    showTask.tail = tail;
                }
                showTask.follow = command.isFlagSet(RCVOptions.Options.FOLLOW);
            }
            // Only reached when the option left the name unset.
            if (showTask.dbUniqueName == null && getConnection() != null) {
                showTask.dbUniqueName = RCVCommandBase.getDbUniqueName(getConnection());
            }
            return showTask;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * One name when dbUniqueName is set, otherwise each name RCVCommandBase reports as a database
     * subdirectory.
     */
    private List<String> databases() {
        List<String> databases = new ArrayList<>();
        if (dbUniqueName != null) {
            databases.add(dbUniqueName);
        } else {
            for (String name : RCVCommandBase.getDatabaseSubsubdirectories()) {
                databases.add(name);
            }
        }
        return databases;
    }

    @Override
    public Void run() {
        if (taskId == null) {
            listRecentTasks();
        } else {
            showTaskLog();
        }
        return null;
    }

    private void listRecentTasks() {
        WorkflowLogger logger = getLogger();
        Instant oldestAllowed = Instant.now().minus(RECENT);
        List<String[]> rows = new ArrayList<>();
        for (String database : databases()) {
            Path directory = Paths.get(FleetAgentContext.get(database).getTaskLogsDirectory());
            // A database that has never written a task log has no directory and is skipped without
            // a message.
            if (!Files.isDirectory(directory)) {
                continue;
            }
            try (Stream<Path> files = Files.list(directory)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    Matcher m = TASK_LOG_PATTERN.matcher(file.getFileName().toString());
                    if (!m.matches()) {
                        return;
                    }
                    try {
                        Instant modified = Files.getLastModifiedTime(file).toInstant();
                        // Kept when modified at or after the cutoff, so a file touched exactly 24
                        // hours ago still shows.
                        if (!modified.isBefore(oldestAllowed)) {
                            rows.add(new String[] { database, m.group(1), TIME_FORMAT.format(modified), file.toString() });
                        }
                    } catch (IOException e) {
                        // too old to tell
                    }
                });
            } catch (IOException e) {
                // A directory that cannot be listed is recorded in the log file only, and the
                // remaining databases are still scanned.
                logException(e);
            }
        }
        if (rows.isEmpty()) {
            logger.log(Level.INFO, "No tasks in the last 24 hours.");
            return;
        }
        // Sorts by database name, then by task id as a number, so task 9 comes before task 10,
        // which a string compare would reverse.
        rows.sort((a, b) -> a[0].equals(b[0]) ? Long.compare(Long.parseLong(a[1]), Long.parseLong(b[1])) : a[0].compareTo(b[0]));
        logger.log(Level.INFO, String.format("%-20s %-10s %-19s %s", "DB_UNIQUE_NAME", "TASK_ID", "LAST_UPDATED", "LOG"));
        for (String[] row : rows) {
            // The Object[] cast spreads the four cells as separate format arguments instead of
            // passing the array as one.
            logger.log(Level.INFO, String.format("%-20s %-10s %-19s %s", (Object[]) row));
        }
    }

    private void showTaskLog() {
        WorkflowLogger logger = getLogger();
        Path log = null;
        // The first database whose directory holds the task's log wins; the same id under a later
        // database is not looked at.
        for (String database : databases()) {
            Path candidate = Paths.get(FleetAgentContext.get(database).getTaskLogsDirectory(), "task_" + taskId + ".log");
            if (Files.isRegularFile(candidate)) {
                log = candidate;
                break;
            }
        }
        if (log == null) {
            logger.log(Level.WARNING, "No log found for task " + taskId + ".");
            return;
        }
        logger.log(Level.INFO, "Task log: " + log);
        try {
            List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
            boolean complete = false;
            for (String line : lines.subList(Math.max(0, lines.size() - tail), lines.size())) {
                logger.log(Level.INFO, line);
            }
            // Scans every line, not just the printed tail, so a finished task is not followed even
            // if its completion line falls before the tail.
            for (String line : lines) {
                complete |= line.contains(RMAN_COMPLETE);
            }
            if (follow && !complete) {
                // Following starts at the file's current size so content already printed is not
                // repeated.
                follow(log, Files.size(log));
            }
        } catch (IOException e) {
            throw Result.fileReadError(log.toString(), e);
        }
    }

    private void follow(Path log, long position) throws IOException {
        WorkflowLogger logger = getLogger();
        Instant lastChange = Instant.now();
        StringBuilder partial = new StringBuilder();
        // The idle clock restarts whenever the file grows, so following ends a minute after the
        // last new bytes rather than a minute after it began.
        while (Duration.between(lastChange, Instant.now()).compareTo(FOLLOW_IDLE_LIMIT) < 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before stopping so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return;
            }
            long size = Files.size(log);
            // No growth this poll, so the idle clock keeps running.
            if (size <= position) {
                continue;
            }
            // Reads only what was added since the last poll: with position 1000 and size 1250, 250
            // bytes are read from offset 1000.
            byte[] bytes = new byte[(int) (size - position)];
            try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "r")) {
                file.seek(position);
                file.readFully(bytes);
            }
            position = size;
            lastChange = Instant.now();
            // partial keeps the text after the last newline, so a line written across two polls
            // prints once, when its newline arrives.
            partial.append(new String(bytes, StandardCharsets.UTF_8));
            int newline;
            while ((newline = partial.indexOf("\n")) >= 0) {
                String line = partial.substring(0, newline);
                partial.delete(0, newline + 1);
                logger.log(Level.INFO, line);
                // Returns at the completion line, so lines after it in the same chunk are not
                // printed.
                if (line.contains(RMAN_COMPLETE)) {
                    return;
                }
            }
        }
    }
}
