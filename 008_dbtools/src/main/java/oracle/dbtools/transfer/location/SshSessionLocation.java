/*
 * Wraps an already-open session as a location, taking host, port and user from it. It cannot be
 * cloned, and disconnect does nothing, so the session stays open.
 */
package oracle.dbtools.transfer.location;

import org.apache.sshd.client.session.ClientSession;

/**
 * SshLocation based on existing session.
 */
public class SshSessionLocation extends SshLocation {
    /**
     * @param session active session
     */
    public SshSessionLocation(ClientSession session) {
        super();
        this.session = session;
        init(session);
    }

    @Override
    public boolean isCloneable() {
        return false;
    }

    @Override
    public SshSessionLocation clone() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disconnect() {
    }

    
}
