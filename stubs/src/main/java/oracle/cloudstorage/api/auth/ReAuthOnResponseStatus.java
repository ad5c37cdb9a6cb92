// Stand-in for the maker's storage cloud client library: keep a session alive by
// authenticating again when a reply has the given status.
package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.http.Status;

public class ReAuthOnResponseStatus {
    private final Status status;

    public ReAuthOnResponseStatus(Status status) {
        this.status = status;
    }

    public boolean appliesTo(Status replyStatus) {
        return status.equals(replyStatus);
    }
}
