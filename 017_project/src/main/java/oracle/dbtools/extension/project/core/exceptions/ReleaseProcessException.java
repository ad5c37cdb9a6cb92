/*
 * Checked exception for release failures that can carry the Path involved; the path is null unless
 * given to a constructor or set later.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

import lombok.Getter;
import lombok.Setter;

public class ReleaseProcessException extends Exception {

    /**
     * Lombok generates getPath and setPath for this package-private field.
     */
    @Setter
    @Getter
    Path path;

    public ReleaseProcessException(String message, Path path, Throwable throwable) {
        super(message, throwable);
        this.path = path;
    }

    public ReleaseProcessException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * The action argument is not stored; only message and path are kept.
     */
    public ReleaseProcessException(String message, Path path, String action) {
        super(message);
        this.path = path;
    }

    public ReleaseProcessException(String message) {
        super(message);
    }

}
