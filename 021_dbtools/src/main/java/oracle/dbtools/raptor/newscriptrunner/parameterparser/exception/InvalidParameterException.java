package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

/**
 * A command parameter is missing or has a value that cannot be used.
 */
public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }

    /**
     * The cause is kept, so its stack trace is printed along with this exception's.
     */
    public InvalidParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
