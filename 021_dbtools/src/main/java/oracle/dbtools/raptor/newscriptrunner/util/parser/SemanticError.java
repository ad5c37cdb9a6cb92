package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Objects;

/**
 * A problem with a value that was recognised by the grammar, such as a number out of range.
 */
public class SemanticError {
    private final String message;

    public SemanticError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        // Errors with the same message are equal, so a set of errors holds each message once.
        return obj instanceof SemanticError && Objects.equals(message, ((SemanticError) obj).message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return message;
    }
}
