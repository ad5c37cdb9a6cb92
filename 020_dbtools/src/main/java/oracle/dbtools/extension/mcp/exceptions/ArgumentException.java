package oracle.dbtools.extension.mcp.exceptions;

/**
 * A tool argument that is missing or not acceptable.
 */
public class ArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * As an IllegalArgumentException it is caught wherever bad arguments are caught.
     */
    public ArgumentException(String message) {
        super(message);
    }
}
