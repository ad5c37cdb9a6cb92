package oracle.dbtools.data.loadservice;

/**
 * A load cannot go on; carries the exit code the load should end with.
 */
public class DataLoadException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ExitCode exitCode;

    public DataLoadException(String message, ExitCode exitCode) {
        super(message);
        // A null code becomes EXIT_SEVERE, so getExitCode never returns null.
        this.exitCode = exitCode != null ? exitCode : ExitCode.EXIT_SEVERE;
    }

    public DataLoadException(String message, ExitCode exitCode, Throwable cause) {
        super(message, cause);
        this.exitCode = exitCode != null ? exitCode : ExitCode.EXIT_SEVERE;
    }

    public ExitCode getExitCode() {
        return exitCode;
    }
}
