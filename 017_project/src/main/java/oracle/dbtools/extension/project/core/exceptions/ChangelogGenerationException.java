/*
 * Checked exception for changelog generation failures; each constructor only forwards its message
 * and/or cause to Exception.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class ChangelogGenerationException extends Exception {

    public ChangelogGenerationException() {
        super();
    }

    public ChangelogGenerationException(String message) {
        super(message);
    }

    public ChangelogGenerationException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ChangelogGenerationException(Throwable throwable) {
        super(throwable);
    }
}
