/*
 * Checked exception for materialized view log problems; each constructor passes its message and
 * cause straight to Exception, adding no state.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class MaterializedViewLogException extends Exception {
    public MaterializedViewLogException() {
        super();
    }

    public MaterializedViewLogException(String message) {
        super(message);
    }

    public MaterializedViewLogException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaterializedViewLogException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses or same-package code can disable suppression or stack-trace
     * writing.
     */
    protected MaterializedViewLogException(String message, Throwable cause,
                              boolean enableSuppression,
                              boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
