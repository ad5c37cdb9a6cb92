// Stand-in for the maker's base exception of its core libraries (oracle.dbtools.core.util.DbtoolsException).
package oracle.dbtools.core.util;

/**
 * Unchecked base of the core library exceptions.
 */
public class DbtoolsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DbtoolsException(String message) {
        super(message);
    }

    public DbtoolsException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbtoolsException(Throwable cause) {
        super(cause);
    }
}
