package oracle.dbtools.rag.exceptions;

/// A cloud service error explained for the user: the compartment is missing or not reachable
/// with the credentials in use.
public class OciCompartmentAccessException extends RuntimeException {
    /**
     * Unchecked, so it can leave callbacks and lambdas without being declared.
     */
    private static final long serialVersionUID = 1L;

    public OciCompartmentAccessException(String message) {
        super(message);
    }

    public OciCompartmentAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
