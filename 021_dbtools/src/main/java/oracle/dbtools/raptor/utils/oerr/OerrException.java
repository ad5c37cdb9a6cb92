package oracle.dbtools.raptor.utils.oerr;

/**
 * An error message could not be looked up: bad facility or number, or no message file.
 */
public class OerrException extends Exception {
    private static final long serialVersionUID = 1L;

    public OerrException(String message) {
        super(message);
    }

    /**
     * Keeps the read failure as the cause.
     */
    public OerrException(String message, Throwable cause) {
        super(message, cause);
    }
}
