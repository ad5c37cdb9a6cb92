/*
 * Checked exception for a project that already exists, able to carry the Path concerned. The path
 * is null unless a path-taking constructor or setPath sets it.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class ProjectExistsException extends Exception {

    /**
     * Package-private and mutable; set through constructors or setPath.
     */
    Path path;

    public ProjectExistsException(String message, Path path, Throwable throwable) {
        super(message, throwable);
        this.path = path;
    }

    public ProjectExistsException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The action argument is not stored; only the message and path are kept.
     */
    public ProjectExistsException(String message, Path path, String action) {
        super(message);
        this.path = path;
    }

    public ProjectExistsException(String message) {
        super(message);
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}
