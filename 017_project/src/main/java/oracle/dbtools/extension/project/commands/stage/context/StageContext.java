/*
 * Builds the shared context for a stage run. The static with method first checks once whether the
 * script runner can clone its CLI connection. It then wraps the caller's connection in a borrower
 * that hands the changelog service either a fresh clone or that same connection. Next it
 * initializes the changelog service, loads exclusions, and packs everything, with the
 * release-isolation and SQL-stage flags, into a Lombok-built object. Any failure during this setup
 * surfaces as a StageProcessException whose message is the full stack trace.
 */
package oracle.dbtools.extension.project.commands.stage.context;

import com.google.common.base.Throwables;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Builder;
import lombok.Getter;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.services.StageChangelogService;
import oracle.dbtools.extension.project.commands.stage.services.StageChangelogService.BorrowedSortConnection;
import oracle.dbtools.extension.project.commands.stage.services.StageChangelogService.SortConnectionBorrower;
import oracle.dbtools.extension.project.commands.stage.services.StageExclusionService;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

@Builder(toBuilder = true)
@Getter
public class StageContext {
    StagePaths stagePaths;
    StageExclusionService stageExclusionService;
    StageChangelogService stageChangelogService;

    Connection connection;
    ScriptRunnerContext scriptRunnerContext;
    boolean releaseIsolation;
    boolean sqlStage;

    public static StageContext with(final StagePaths theStagePaths, final Connection connection,
            final ScriptRunnerContext scriptRunnerContext) throws StageProcessException {
        try {
            // The probe runs once here and its answer is captured by the borrower, so
            // supportsClonedConnections never repeats the test clone.
            final boolean clonedConnectionsSupported = supportsClonedConnections(scriptRunnerContext);
            final SortConnectionBorrower sortConnectionBorrower = new SortConnectionBorrower() {
                @Override
                public Connection get() {
                    return connection;
                }

                @Override
                public BorrowedSortConnection borrowConnection() throws ChangeLogServiceException {
                    if (clonedConnectionsSupported) {
                        try {
                            return new BorrowedSortConnection(scriptRunnerContext.cloneCLIConnection(), true);
                        } catch (final SQLException ignored) {
                            // Even when the probe succeeded, a clone can still fail at borrow
                            // time; the caller's connection is used instead of failing the sort.
                            return new BorrowedSortConnection(connection, false);
                        }
                    }
                    return new BorrowedSortConnection(connection, false);
                }

                @Override
                public boolean supportsClonedConnections() {
                    return clonedConnectionsSupported;
                }
            };

            // The service receives the borrower rather than the raw connection, so it can ask for
            // clones without knowing about the script runner.
            final StageChangelogService clService = new StageChangelogService(theStagePaths, sortConnectionBorrower);

            // Initialization runs before the context is built, so a service that fails to
            // initialize never reaches a caller.
            clService.initialize(scriptRunnerContext);

            final StageExclusionService exclusionService = new StageExclusionService();

            exclusionService.loadExcludes();

            return StageContext.builder()
                    .stagePaths(theStagePaths)
                    .stageExclusionService(exclusionService)
                    .stageChangelogService(clService)
                    .connection(connection)
                    .scriptRunnerContext(scriptRunnerContext)
                    .releaseIsolation(StageHelpers.isReleaseIsolation())
                    .sqlStage(StageHelpers.isSqlStage())
                    .build();
        } catch (final Exception e) {
            // Every checked or runtime exception from setup is wrapped, with the cause kept for
            // callers that inspect it.
            throw new StageProcessException(Throwables.getStackTraceAsString(e), e);
        }
    }

    private static boolean supportsClonedConnections(final ScriptRunnerContext scriptRunnerContext) {
        // With no script runner context there is nothing to clone from, so cloning is reported as
        // unsupported.
        if (scriptRunnerContext == null) {
            return false;
        }
        // The test clone is opened only to prove cloning works; try-with-resources closes it at
        // once, so no connection is left open.
        try (Connection ignored = scriptRunnerContext.cloneCLIConnection()) {
            // a successful clone shows that cloning is supported
            return true;
        } catch (final SQLException ignored) {
            return false;
        }
    }
}
