/*
 * Unchecked exception for a branch that cannot be found, so methods need not declare it.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class VerifyBranchNotFoundException extends RuntimeException {

    /**
     * The path is not stored; only message and cause are kept.
     */
    public VerifyBranchNotFoundException(String message, Path path, Throwable cause) {
        super(message, cause);

    }

    public VerifyBranchNotFoundException(String message, Throwable cause) {
        super(message, cause);

    }

    /**
     * Path and action are not stored; only the message is kept.
     */
    public VerifyBranchNotFoundException(String message, Path path, String action) {
        super(message);

    }

    public VerifyBranchNotFoundException(String message) {
        super(message);
    }

}
