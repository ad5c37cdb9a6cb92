/*
 * Checked exception for when no project can be identified; every constructor forwards its
 * arguments to Exception unchanged.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class ProjectNotIdentifiedException extends Exception {
    public ProjectNotIdentifiedException() {
        super();
    }

    public ProjectNotIdentifiedException(String message) {
        super(message);
    }

    public ProjectNotIdentifiedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProjectNotIdentifiedException(Throwable cause) {
        super(cause);
    }

    /**
     * Public, so any caller may disable suppression or stack-trace capture.
     */
    public ProjectNotIdentifiedException(String message, Throwable cause,
                           boolean enableSuppression,
                           boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
