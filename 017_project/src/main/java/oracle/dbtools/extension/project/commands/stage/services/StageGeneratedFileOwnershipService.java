/*
 * Maps a generated file's path to the changelog kind whose root contains it, then turns that into
 * a registration request holding the row text. Requests are applied to the host
 * StageChangelogService either one at a time, where a duplicate row is only logged, or as a
 * single-kind batch written in memory. Both paths initialise a log lazily with double-checked
 * locking on the host's shared initialisation lock. They then change rows under the host's lock
 * for that kind.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogRowExistsException;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;

/**
 * Owns rendered-path routing plus generated-file changelog registration and apply
 * behavior for {@link StageChangelogService}.
 */
class StageGeneratedFileOwnershipService {

    /**
     * Supplies the stage paths, the initialisation state and the locks, and every method reads
     * through it.
     */
    private final StageChangelogService host;

    StageGeneratedFileOwnershipService(StageChangelogService host) {
        this.host = host;
    }

    /**
     * Matches the path exactly against each kind's log path, in enum order and without
     * normalization; a path that belongs to no kind throws IllegalArgumentException.
     */
    StageChangelogService.ChangeLogKind getChangeLogKind(Path logPath) {
        return Arrays.stream(StageChangelogService.ChangeLogKind.values())
                .filter(kind -> kind.getLogPath(host.getPaths()).equals(logPath))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unsupported changelog path: " + logPath));
    }

    StageChangelogService.ChangeLogKind getGeneratedArtifactKind(Path logPath) throws ChangeLogServiceException {
        return resolveRegistration(logPath.normalize()).kind();
    }

    /**
     * The root is chosen from the normalized path, but the row and the request keep the path as it
     * was passed in.
     */
    StageChangelogRegistrationRequest buildRegistrationRequest(Path logPath, String rowAction)
            throws ChangeLogServiceException {
        ChangelogRegistration registration = resolveRegistration(logPath.normalize());
        String row = StageChangelogService.getChangeLogRow(
                registration.rowRoot(),
                logPath,
                rowAction);
        return new StageChangelogRegistrationRequest(
                registration.kind(),
                logPath,
                row,
                rowAction);
    }

    void registerGeneratedChange(Path logPath, String rowAction) throws ChangeLogServiceException, CreateFileException {
        registerGeneratedChange(buildRegistrationRequest(logPath, rowAction));
    }

    /**
     * The unlocked check skips the lock once a log is ready, and the repeated check inside the
     * lock stops two threads from both initialising it. Only ChangeLogRowExistsException is
     * absorbed; other failures propagate.
     */
    void registerGeneratedChange(StageChangelogRegistrationRequest request)
            throws ChangeLogServiceException, CreateFileException {
        try {
            if (!host.isLogInitialized(request.kind())) {
                synchronized (host.getChangeLogInitializationLock()) {
                    if (!host.isLogInitialized(request.kind())) {
                        host.initLog(request.kind().getKindName());
                    }
                }
            }
            synchronized (host.getChangeLogLock(request.kind())) {
                request.kind().insertOrAddRow(request.row(), host);
            }
        } catch (ChangeLogRowExistsException e) {
            GeneralMessages.debugMessage(
                    "Duplicate row skipped in "
                            + request.kind().getKindName()
                            + " changelog. Skipped row was: \n"
                            + request.row());
        }
    }

    /**
     * A null or empty list does nothing, not even initialisation. Every request must share the
     * first request's kind, and this is checked before any log is touched, so a mixed batch
     * changes nothing. Rows are handed over in request order under a single lock acquisition.
     */
    void applyGeneratedChangeRequests(List<StageChangelogRegistrationRequest> requests)
            throws ChangeLogServiceException, CreateFileException {
        if (requests == null || requests.isEmpty()) {
            return;
        }
        StageChangelogService.ChangeLogKind owningKind = requests.get(0).kind();
        for (StageChangelogRegistrationRequest request : requests) {
            if (request.kind() != owningKind) {
                throw new ChangeLogServiceException(
                        "Mixed changelog kinds in one batch: "
                                + owningKind
                                + " and "
                                + request.kind());
            }
        }

        if (!host.isLogInitialized(owningKind)) {
            synchronized (host.getChangeLogInitializationLock()) {
                if (!host.isLogInitialized(owningKind)) {
                    host.initLog(owningKind.getKindName());
                }
            }
        }

        synchronized (host.getChangeLogLock(owningKind)) {
            List<String> rows = requests.stream()
                    .map(StageChangelogRegistrationRequest::row)
                    .toList();
            owningKind.insertOrAddRowsInMemory(rows, host);
        }
    }

    /**
     * Roots are tested in the order branch, code, APEX, ORDS, so if one root lies inside another,
     * the earlier kind wins. Path.startsWith compares whole name elements, so /a/bc is not under
     * /a/b. The returned row root is the root exactly as the host gives it, not normalized. A path
     * under no root throws with BAD_CHANGELOG_INFO.
     */
    private ChangelogRegistration resolveRegistration(Path normalizedPath) throws ChangeLogServiceException {
        if (normalizedPath.startsWith(host.getPaths().getBranchRoot().normalize())) {
            return new ChangelogRegistration(
                    StageChangelogService.ChangeLogKind.STAGE,
                    host.getPaths().getBranchRoot());
        }
        if (normalizedPath.startsWith(host.getPaths().getCodeRoot().normalize())) {
            return new ChangelogRegistration(
                    StageChangelogService.ChangeLogKind.CODE,
                    host.getPaths().getCodeRoot());
        }
        if (normalizedPath.startsWith(host.getPaths().getApexRoot().normalize())) {
            return new ChangelogRegistration(
                    StageChangelogService.ChangeLogKind.APEX,
                    host.getPaths().getApexRoot());
        }
        if (normalizedPath.startsWith(host.getPaths().getOrdsRoot().normalize())) {
            return new ChangelogRegistration(
                    StageChangelogService.ChangeLogKind.ORDS,
                    host.getPaths().getOrdsRoot());
        }
        throw new ChangeLogServiceException(StageMessages.get("BAD_CHANGELOG_INFO"));
    }

    /**
     * Holds the kind picked for a path and the root passed to getChangeLogRow for that kind.
     */
    private record ChangelogRegistration(
            StageChangelogService.ChangeLogKind kind,
            Path rowRoot) {
    }
}
