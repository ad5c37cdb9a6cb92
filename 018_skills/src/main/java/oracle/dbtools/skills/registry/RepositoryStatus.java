// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): the outcome of a repository sync.
package oracle.dbtools.skills.registry;

import java.nio.file.Path;

/**
 * A repository after a sync: its working copy, the checked-out commit and how the requested
 * version was resolved.
 */
public record RepositoryStatus(String id, Path path, String url, String branch, String commit,
        String requestedVersion, String resolvedRef, String resolvedCommit) {
}
