/*
 * Checked exception for deployment failures and the parent of ProjectConnectionException;
 * constructors only forward message and cause.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class ProjectDeployException extends Exception {
    public ProjectDeployException() {
        super();
    }

    public ProjectDeployException(String message) {
        super(message);
    }

    public ProjectDeployException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProjectDeployException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, letting subclasses choose whether suppression and stack-trace writing are
     * enabled.
     */
    protected ProjectDeployException(String message, Throwable cause,
                           boolean enableSuppression,
                           boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
