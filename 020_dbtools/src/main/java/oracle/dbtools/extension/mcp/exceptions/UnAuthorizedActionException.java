package oracle.dbtools.extension.mcp.exceptions;

/**
 * A statement a tool refuses to run, such as a change to the audit table.
 */
public class UnAuthorizedActionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so a refusal can leave a tool's handler without being declared.
     */
    public UnAuthorizedActionException(String message) {
        super(message);
    }
}
