/*
 * Checked exception for database connection failures; it extends Exception directly, so
 * ProjectDeployException handlers do not catch it.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class ProjectDBConnectionException extends Exception {
    public ProjectDBConnectionException() {
        super();
    }

    public ProjectDBConnectionException(String message) {
        super(message);
    }

    public ProjectDBConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProjectDBConnectionException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses or same-package code can disable suppression or writable stack
     * traces.
     */
    protected ProjectDBConnectionException(String message, Throwable cause,
                           boolean enableSuppression,
                           boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
