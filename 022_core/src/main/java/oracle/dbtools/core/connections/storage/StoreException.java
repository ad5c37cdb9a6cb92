package oracle.dbtools.core.connections.storage;

import oracle.dbtools.core.util.DbtoolsException;

/**
 * A saved connection could not be written to, or removed from, the connection store.
 */
public class StoreException extends DbtoolsException {
    private static final long serialVersionUID = 1L;

    /**
     * For failures with no underlying exception, such as an unknown or duplicate name on rename.
     */
    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
