/*
 * Creates, loads and writes the changelog files (controllers) of a StageChangelogService host,
 * reading and updating its paths, cached log contents and dirty flags. Initialization creates the
 * main changelog and loads the release, stage, code, APEX and ORDS changelogs that exist on disk,
 * and initLog creates a requested kind plus its parent on demand. Creating a child changelog
 * registers a row for it in its parent: stage and code go into release, while release, APEX and
 * ORDS go into main. sortChangeLogs writes back only dirty logs, in parallel when there are
 * several. Each save strips action annotations and skips the write when the content is unchanged.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.services.StageChangelogService.ChangeLogKind;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.util.Pair;

import org.apache.commons.io.FileUtils;

class StageControllerManagementService {

    /**
     * These match a trailing annotation of the form -- action="..." (SQL stage) or <!--
     * action="..." --> (XML), together with its surrounding whitespace, line by line.
     */
    private static final Pattern SQL_ACTION = Pattern.compile("\\s*--\\s*action=\"[^\"]+\"\\s*$", Pattern.MULTILINE);
    private static final Pattern XML_ACTION = Pattern.compile("\\s*<!--\\s*action=\"[^\"]+\"\\s*-->\\s*$", Pattern.MULTILINE);

    private final StageChangelogService host;

    StageControllerManagementService(StageChangelogService host) {
        this.host = host;
    }

    /**
     * Only the main changelog is created here and the others are only loaded. loadController
     * ignores files that do not exist, so missing children stay uncached until initLog creates
     * them.
     */
    void initializeControllers() throws ChangeLogServiceException, CreateFileException {
        if (host.getPaths().getMainChangeLog() != null) {
            createController(host.getPaths().getMainChangeLog());
        }
        if (host.getPaths().getReleaseChangeLog() != null) {
            loadController(host.getPaths().getReleaseChangeLog());
        }
        if (host.getPaths().getStageChangeLog() != null) {
            loadController(host.getPaths().getStageChangeLog());
        }
        if (host.getPaths().getCodeChangeLog() != null) {
            loadController(host.getPaths().getCodeChangeLog());
        }
        if (host.getPaths().getApexChangeLog() != null) {
            loadController(host.getPaths().getApexChangeLog());
        }
        if (host.getPaths().getOrdsChangeLog() != null) {
            loadController(host.getPaths().getOrdsChangeLog());
        }
    }

    /**
     * A kind needs creation when the host has no cached content for it; for example, "CODE" checks
     * CODE and then RELEASE. An unknown type name yields no kinds and does nothing.
     */
    void initLog(String logType) throws ChangeLogServiceException, CreateFileException {
        for (ChangeLogKind kind : getChangeLogKindsToInit(logType)) {
            if (kind.getLog(host.getStageLogs()) == null) {
                createController(kind.getLogPath(host.getPaths()));
            }
        }
    }

    /**
     * Collects the active logs whose kind is flagged dirty, together with their in-memory content,
     * and writes them out; clean logs are not reordered or rewritten.
     */
    void sortChangeLogs() throws ChangeLogServiceException {
        List<Pair<Path, String>> dirtyLogs = new ArrayList<>();
        for (Pair<Path, String> log : host.getStageLogs().getActiveLogs(host.getPaths())) {
            ChangeLogKind kind = host.getChangeLogKind(log.getKey());
            if (!host.isChangeLogDirty(kind)) {
                continue;
            }
            dirtyLogs.add(log);
        }
        flushWriteOnlyLogs(dirtyLogs);
    }

    /**
     * A null path or empty data is rejected before any write. When the file really changes, the
     * cache receives the stripped text that went to disk and a change message shows the
     * project-relative path. Any failure becomes a ChangeLogServiceException carrying the full
     * stack trace.
     */
    void saveController(Path log, String data) throws ChangeLogServiceException {
        if (log == null) {
            throw new ChangeLogServiceException(StageMessages.get("BAD_CHANGELOG_INFO") + "\nNull log");
        }
        if (data == null || data.isEmpty()) {
            throw new ChangeLogServiceException(StageMessages.get("INVALID_CHANGELOG_DATA"));
        }

        try {
            String persisted = stripActionAnnotations(data);
            if (writeLog(log, persisted)) {
                host.getChangeLogKind(log).setLog(host.getStageLogs(), persisted);
                GeneralMessages.updateChangeMsg(
                        ProjectConfig.getCurrentWorkingProjectRoot().relativize(log).toString());
            }
        } catch (Exception e) {
            throw new ChangeLogServiceException(Throwables.getStackTraceAsString(e));
        }
    }

    private String stripActionAnnotations(String changelog) {
        // The pattern follows the stage mode; for example, in SQL stage a line such as row --
        // action="add" becomes row.
        Pattern actionPattern = StageHelpers.isSqlStage() ? SQL_ACTION : XML_ACTION;
        return actionPattern.matcher(changelog).replaceAll("");
    }

    /**
     * Returns false without touching the file when StageHelpers reports the content equal to what
     * is on disk, which makes saveController skip the cache update and the message.
     */
    boolean writeLog(Path log, String sorted) throws CreateFileException {
        try {
            if (!StageHelpers.filesAreDifferent(log, sorted)) {
                return false;
            }
            FileUtils.writeStringToFile(log.toFile(), sorted, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            throw new CreateFileException(e.getMessage());
        }
    }

    private void flushWriteOnlyLogs(List<Pair<Path, String>> writeOnlyLogs) throws ChangeLogServiceException {
        if (writeOnlyLogs.isEmpty()) {
            return;
        }

        // Fewer than two logs, or a single processor, are saved one by one on the calling thread.
        // The dirty flag is cleared only after a successful save, so a failing log stays dirty.
        if (writeOnlyLogs.size() < 2 || Runtime.getRuntime().availableProcessors() <= 1) {
            for (Pair<Path, String> log : writeOnlyLogs) {
                saveController(log.getKey(), log.getValue());
                host.clearChangeLogDirty(host.getChangeLogKind(log.getKey()));
            }
            return;
        }

        // One core is left free and no more threads than logs are started; for example, 5 logs on
        // 4 processors give min(5, 3) = 3 threads, and 2 logs on 8 processors give 2.
        int parallelism = Math.min(writeOnlyLogs.size(), Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        ExecutorService executor = Executors.newFixedThreadPool(parallelism);
        try {
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (Pair<Path, String> log : writeOnlyLogs) {
                // Checked exceptions cannot leave the Runnable, so they are wrapped in
                // ChangeLogFlushRuntimeException here and unwrapped in the ExecutionException
                // handler.
                futures.add(CompletableFuture.runAsync(() -> {
                    try {
                        saveController(log.getKey(), log.getValue());
                        host.clearChangeLogDirty(host.getChangeLogKind(log.getKey()));
                    } catch (Exception e) {
                        throw new ChangeLogFlushRuntimeException(e);
                    }
                }, executor));
            }
            // Futures are awaited in list order, so the first failing log in that order decides
            // which exception is thrown, even if a later log failed sooner.
            for (CompletableFuture<Void> future : futures) {
                future.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ChangeLogServiceException(e.getMessage());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ChangeLogFlushRuntimeException wrapper) {
                Throwable rootCause = wrapper.getCause();
                if (rootCause instanceof ChangeLogServiceException changeLogServiceException) {
                    throw changeLogServiceException;
                }
                if (rootCause instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }
                throw new ChangeLogServiceException(rootCause == null ? null : rootCause.getMessage());
            }
            throw new ChangeLogServiceException(cause == null ? null : cause.getMessage());
        } finally {
            // shutdownNow interrupts tasks still running after an early failure and releases the
            // pool threads on every exit path.
            executor.shutdownNow();
        }
    }

    private void createController(Path log) throws ChangeLogServiceException, CreateFileException {
        // Parent directories are created only when the file is missing, and the directory message
        // appears only when the parent did not exist beforehand.
        if (!log.toFile().exists()) {
            try {
                boolean update = log.getParent().toFile().exists();
                FileUtils.createParentDirectories(log.toFile());
                if (!update) {
                    GeneralMessages.createDirMsg(
                            ProjectConfig.getCurrentWorkingProjectRoot().relativize(log).toString());
                }
            } catch (Exception e) {
                throw new CreateFileException(Throwables.getStackTraceAsString(e));
            }
        }
        try {
            ChangeLogKind kind = host.getChangeLogKind(log);
            // The file is produced from the kind's template resource, and any returned content is
            // cached for that kind.
            Pair<Path, String> created = StageHelpers.createFileUsingTemplate(
                    kind.getLogRoot(host.getPaths()), kind.getLogName(host.getPaths()),
                    kind.getCreateResource(host.getPaths()));
            if (created.getValue() != null) {
                kind.setLog(host.getStageLogs(), created.getValue());
            }
            if (!kind.needsPostCreate()) {
                return;
            }
            // Post-create registration links the new child into its parent. Stage and code rows go
            // into release along with the kind name, and release, APEX and ORDS rows go into main;
            // kinds that need no post-create step have already returned.
            switch (kind) {
                case STAGE:
                case CODE:
                    host.addReleaseRow(StageChangelogService.getChangeLogRow(ChangeLogKind.RELEASE.getLogRoot(host.getPaths()), kind.getLogPath(host.getPaths()), null),
                            host, kind.getKindName());
                    break;
                case RELEASE:
                case APEX:
                case ORDS:
                    host.addMainRow(StageChangelogService.getChangeLogRow(ChangeLogKind.MAIN.getLogRoot(host.getPaths()), kind.getLogPath(host.getPaths()), null));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure here is reported as CHANGELOG_ERROR with the log path and message only,
            // so the original stack trace is dropped.
            throw new ChangeLogServiceException(StageMessages.format("CHANGELOG_ERROR", log, e.getMessage()));
        }
    }

    /**
     * A missing file leaves the cache unchanged, and an existing file is read as UTF-8 into the
     * host's cache for its kind.
     */
    private void loadController(Path log) throws CreateFileException {
        ChangeLogKind kind = host.getChangeLogKind(log);
        if (!kind.getLogPath(host.getPaths()).toFile().exists()) {
            return;
        }
        try {
            kind.setLog(host.getStageLogs(),
                    FileUtils.readFileToString(kind.getLogPath(host.getPaths()).toFile(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new CreateFileException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Maps a kind name to that kind plus the parent that must exist to register it. Kinds outside
     * the switch, such as MAIN, bring only themselves.
     */
    private List<ChangeLogKind> getChangeLogKindsToInit(String logType) {
        ChangeLogKind kind = ChangeLogKind.fromString(logType);
        if (kind == null) {
            return List.of();
        }
        List<ChangeLogKind> kindsToInit = new ArrayList<>();
        kindsToInit.add(kind);
        switch (kind) {
            case STAGE:
            case CODE:
                kindsToInit.add(ChangeLogKind.RELEASE);
                break;
            case RELEASE:
            case APEX:
            case ORDS:
                kindsToInit.add(ChangeLogKind.MAIN);
                break;
            default:
                break;
        }
        return kindsToInit;
    }

    /**
     * An unchecked carrier for any exception thrown inside a parallel flush task.
     */
    private static final class ChangeLogFlushRuntimeException extends RuntimeException {
        private ChangeLogFlushRuntimeException(Throwable cause) {
            super(cause);
        }
    }
}
