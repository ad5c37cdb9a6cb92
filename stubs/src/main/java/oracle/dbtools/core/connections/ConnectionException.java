// Stand-in for the maker's connection failure exception (oracle.dbtools.core.connections.ConnectionException).
package oracle.dbtools.core.connections;

import oracle.dbtools.core.util.DbtoolsException;

/** A saved connection could not be read or opened. */
public class ConnectionException extends DbtoolsException {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
