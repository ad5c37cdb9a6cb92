// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): local versus remote head.
package oracle.dbtools.skills.registry;

import java.util.Objects;

/**
 * The local working copy's commit against the remote branch head.
 */
public record RepositoryUpdateStatus(String branch, String localCommit, String remoteCommit) {

    /**
     * No remote head (branch absent on the remote) never counts as an update. A null local commit
     * with a remote head does.
     */
    public boolean hasUpdates() {
        return remoteCommit != null && !Objects.equals(localCommit, remoteCommit);
    }
}
