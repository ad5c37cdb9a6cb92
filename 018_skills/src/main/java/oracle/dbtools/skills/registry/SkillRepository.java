// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): a configured skills repository.
package oracle.dbtools.skills.registry;

/**
 * A git repository of skills as the registry records it; {@code localPath} is relative to the
 * repositories folder unless absolute. The sync fields are null until the first sync.
 */
public record SkillRepository(String id, String url, String branch, String localPath, String lastSync,
        String commit, String requestedVersion, String resolvedRef, String resolvedCommit) {

    /**
     * Every other field, including the sync fields, is kept.
     */
    SkillRepository withUrl(String newUrl) {
        return new SkillRepository(id, newUrl, branch, localPath, lastSync, commit, requestedVersion, resolvedRef,
                resolvedCommit);
    }

    /**
     * id, url and localPath are kept; every sync field is replaced.
     */
    SkillRepository synced(String newBranch, String newLastSync, String newCommit, String newRequestedVersion,
            String newResolvedRef, String newResolvedCommit) {
        return new SkillRepository(id, url, newBranch, localPath, newLastSync, newCommit, newRequestedVersion,
                newResolvedRef, newResolvedCommit);
    }
}
