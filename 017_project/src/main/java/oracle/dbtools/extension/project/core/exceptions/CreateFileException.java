/*
 * Checked exception for file-creation failures that can carry the Path involved. The path stays
 * null unless a path-taking constructor or setPath supplies it.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class CreateFileException extends Exception {

    /**
     * Package-private and mutable, so a catcher in this package can read or replace it.
     */
    Path path;

    public CreateFileException(String message, Path path, Throwable throwable) {
        super(message, throwable);
        this.path = path;
    }

    public CreateFileException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public CreateFileException(String message, Path path) {
        super(message);
        this.path = path;
    }

    public CreateFileException(String message) {
        super(message);
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}
