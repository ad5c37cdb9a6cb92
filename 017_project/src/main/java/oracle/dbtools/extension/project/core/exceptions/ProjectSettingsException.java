/*
 * Checked exception for project settings failures; each constructor just forwards message and
 * cause to Exception, holding no extra state.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class ProjectSettingsException extends Exception {
    public ProjectSettingsException() {
        super();
    }

    public ProjectSettingsException(String message) {
        super(message);
    }

    public ProjectSettingsException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProjectSettingsException(Throwable cause) {
        super(cause);
    }

    /**
     * Public, so any caller can disable suppression or writable stack traces.
     */
    public ProjectSettingsException(String message, Throwable cause,
                           boolean enableSuppression,
                           boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
