package oracle.dbtools.extension.mcp.exceptions;

/**
 * The audit table DBTOOLS$MCP_LOG could not be created or written.
 */
public class AuditTableException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must handle it; the cause keeps the underlying error.
     */
    public AuditTableException(String message, Throwable cause) {
        super(message, cause);
    }
}
