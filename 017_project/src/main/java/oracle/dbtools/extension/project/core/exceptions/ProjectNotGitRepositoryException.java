/*
 * Checked exception for a project directory that is not a Git repository; it stores only a message
 * and optional cause.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class ProjectNotGitRepositoryException extends Exception {

    /**
     * The path is not stored; only message and cause are kept.
     */
    public ProjectNotGitRepositoryException(String message, Path path, Throwable cause) {
        super(message, cause);

    }

    public ProjectNotGitRepositoryException(String message, Throwable cause) {
        super(message, cause);

    }

    /**
     * Neither path nor action is stored; only the message reaches Exception.
     */
    public ProjectNotGitRepositoryException(String message, Path path, String action) {
        super(message);

    }

    public ProjectNotGitRepositoryException(String message) {
        super(message);
    }

}
