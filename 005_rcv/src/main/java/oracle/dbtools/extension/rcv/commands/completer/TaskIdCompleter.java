/*
 * Completes task ids for one database from the task log files in its log directory, offering only
 * logs modified within the last 24 hours. The database unique name comes from the DB unique name
 * option or, failing that, from the current connection; with neither, nothing is offered. A
 * resolver function maps that name to the log directory and an injected Clock supplies the current
 * time. Both can be replaced through the package-private constructor. findTaskIds does the
 * listing, filtering and sorting, and complete turns any failure into an empty list.
 */
package oracle.dbtools.extension.rcv.commands.completer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public final class TaskIdCompleter implements SemanticCompleter {

    /**
     * A log whose last-modified time is earlier than now minus this window is skipped.
     */
    private static final Duration TASK_LOG_AGE = Duration.ofHours(24);

    /**
     * Matches the whole file name, so "task_12.log" gives the id "12", while "task_12.log.bak" and
     * "task_x.log" are ignored.
     */
    private static final Pattern TASK_LOG_PATTERN =
            Pattern.compile("task_(\\d+)\\.log");

    /**
     * Maps a database unique name to the directory that holds its task logs.
     */
    private final Function<String, Path> taskLogDirectoryResolver;
    private final Clock clock;

    /**
     * The default resolver looks up the directory through FleetAgentContext each time it is
     * applied, and time is taken from the UTC system clock.
     */
    public TaskIdCompleter() {
        this(dbUniqueName ->
                        Path.of(
                                FleetAgentContext.get(dbUniqueName)
                                        .getTaskLogsDirectory()),
                Clock.systemUTC());
    }

    /**
     * Lets code in this package supply its own resolver and clock, for example a fixed clock that
     * makes the 24 hour cutoff predictable.
     */
    TaskIdCompleter(
            Function<String, Path> taskLogDirectoryResolver,
            Clock clock) {

        this.taskLogDirectoryResolver = taskLogDirectoryResolver;
        this.clock = clock;
    }

    public List<CompletionItem> complete(
            String prefix,
            ScriptRunnerContext ctx,
            Map<String, Object> transformedOptionsMap) {

        String dbUniqueName =
                getDbUniqueName(ctx, transformedOptionsMap);

        // A blank name is treated the same as a missing one.
        if (dbUniqueName == null || dbUniqueName.isBlank()) {
            return List.of();
        }

        try {
            // The resolver is applied inside the try block, so exceptions from the directory
            // lookup also give an empty list.
            return findTaskIds(
                            taskLogDirectoryResolver.apply(dbUniqueName),
                            prefix,
                            clock.instant())
                    .stream()
                    .map(taskId ->
                            new CompletionItem(
                                    taskId,
                                    CompletionItem.Type.KEYWORD))
                    .collect(Collectors.toUnmodifiableList());

        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    static List<String> findTaskIds(
            Path taskLogDirectory,
            String prefix,
            Instant now)
            throws IOException {

        // A null prefix becomes empty, so every recent task id matches.
        String normalPrefix =
                prefix == null ? "" : prefix;

        // A log modified 23 hours before now is kept and one modified 25 hours before is dropped.
        // A log modified exactly 24 hours before is still kept, because isBefore is strict.
        Instant oldestAllowed =
                now.minus(TASK_LOG_AGE);

        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> taskLogs =
                     Files.list(taskLogDirectory)) {

            // Recency is checked before the name pattern, so timestamps are read even for files
            // that are not task logs. The sort compares strings, so "10" comes before "9".
            return taskLogs
                    .filter(Files::isRegularFile)
                    .filter(path ->
                            isRecent(path, oldestAllowed))
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .map(TASK_LOG_PATTERN::matcher)
                    .filter(Matcher::matches)
                    .map(matcher -> matcher.group(1))
                    .filter(taskId ->
                            taskId.startsWith(normalPrefix))
                    .sorted()
                    .collect(Collectors.toUnmodifiableList());
        }
    }

    private static boolean isRecent(
            Path path,
            Instant oldestAllowed) {

        try {
            // A timestamp that cannot be read counts as not recent, which drops only that file and
            // not the whole list.
            return !Files.getLastModifiedTime(path)
                    .toInstant()
                    .isBefore(oldestAllowed);

        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String getDbUniqueName(
            ScriptRunnerContext ctx,
            Map<String, Object> transformedOptionsMap) {

        // An explicit option takes priority over the connection, and its value is used through
        // toString.
        Object optionValue =
                transformedOptionsMap.get(
                        RCVOptions.DB_UNIQUE_NAME_O
                                .getId()
                                .toString());

        if (optionValue != null) {
            return optionValue.toString();
        }

        // With no context or no current connection there is nothing to look up, and complete then
        // returns no items.
        if (ctx == null
                || ctx.getCurrentConnection() == null) {
            return null;
        }

        try {
            // A runtime failure while reading the name from the connection yields null, which
            // complete turns into an empty list.
            return RCVCommandBase.getDbUniqueName(
                    ctx.getCurrentConnection());

        } catch (RuntimeException e) {
            return null;
        }
    }
}
