package oracle.dbtools.extension.project.core.exceptions;

/**
 * Checked exception for an artifact that cannot be named or has a format other than zip or tgz.
 */
public class ArtifactFormatException extends Exception {

    /**
     * Only a message is carried; there is no cause.
     */
    public ArtifactFormatException(String message) {
        super(message);
    }
}
