/*
 * Checked exception for rejected command options; constructors only forward message and cause to
 * Exception.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class InvalidCommandOptions extends Exception {
    public InvalidCommandOptions() {
        super();
    }

    public InvalidCommandOptions(String message) {
        super(message);
    }

    public InvalidCommandOptions(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidCommandOptions(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses or code in the same package can turn off suppression or
     * stack-trace capture.
     */
    protected InvalidCommandOptions(String message, Throwable cause,
                           boolean enableSuppression,
                           boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
