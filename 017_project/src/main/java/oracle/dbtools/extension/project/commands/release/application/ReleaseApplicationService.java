/*
 * Validates a release request and hands it to the stage changelog service. The trimmed version
 * becomes the release tag, and the tag author must not be blank. Both checks run before a stage
 * context is built for the project root, so bad input never reaches the factory. A request with an
 * include or exclude list takes the partial path; otherwise everything pending is promoted.
 */
package oracle.dbtools.extension.project.commands.release.application;

import java.io.IOException;

import oracle.dbtools.extension.project.commands.release.ReleaseMessages;
import oracle.dbtools.extension.project.commands.stage.application.StageContextFactory;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.ReleaseProcessException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;

public class ReleaseApplicationService {
    private final StageContextFactory stageContextFactory;

    /**
     * The no-argument form builds its own StageContextFactory, while the second constructor lets a
     * caller supply one.
     */
    public ReleaseApplicationService() {
        this(new StageContextFactory());
    }

    public ReleaseApplicationService(StageContextFactory stageContextFactory) {
        this.stageContextFactory = stageContextFactory;
    }

    public void release(ReleaseRequest request)
            throws CreateFileException, ReleaseProcessException, ChangeLogServiceException, StageProcessException,
            IOException, InterruptedException {
        String resolvedTag = resolveTag(request);
        String resolvedTagAuthor = normalize(request.tagAuthor());
        if (resolvedTagAuthor == null) {
            throw new ReleaseProcessException(ReleaseMessages.get("RELEASE_TAG_AUTHOR_RESOLUTION_ERROR"));
        }

        StageContext stageContext = stageContextFactory.create(request.root(), request.scriptRunnerContext());
        // Either list being non-null is enough, so an empty include list still selects the partial
        // release path.
        boolean isPartialRelease = request.include() != null || request.exclude() != null;

        if (isPartialRelease) {
            stageContext.getStageChangelogService().partialNextToRelease(request.version(), resolvedTag,
                    resolvedTagAuthor, request.include(), request.exclude());
        } else {
            stageContext.getStageChangelogService().promoteNextToRelease(request.version(), resolvedTag,
                    resolvedTagAuthor);
        }
    }

    /**
     * The tag is the trimmed version itself, so " 2.1.0 " gives "2.1.0". A null or blank version
     * throws before anything else is checked.
     */
    private String resolveTag(ReleaseRequest request) throws ReleaseProcessException {
        String version = normalize(request.version());
        if (version == null) {
            throw new ReleaseProcessException(ReleaseMessages.get("RELEASE_VERSION_REQUIRED_ERROR"));
        }
        return version;
    }

    /**
     * Trims the value and turns blank into null, so "   " and null are treated the same by both
     * the version and the author checks.
     */
    private String normalize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
