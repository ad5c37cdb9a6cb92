/*
 * Subclass of ProjectDeployException, so any handler for deploy failures also catches connection
 * failures.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class ProjectConnectionException extends ProjectDeployException {

    /**
     * Only message and cause reach the superclass; the path is not stored.
     */
    public ProjectConnectionException(String message, Path path, Throwable cause) {
        super(message, cause);

    }

    public ProjectConnectionException(String message, Throwable cause) {
        super(message, cause);

    }

    /**
     * Path and action are not stored; only the message is kept.
     */
    public ProjectConnectionException(String message, Path path, String action) {
        super(message);

    }

    public ProjectConnectionException(String message) {
        super(message);
    }

}
