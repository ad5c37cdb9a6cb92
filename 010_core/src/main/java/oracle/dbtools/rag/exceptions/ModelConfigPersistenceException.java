package oracle.dbtools.rag.exceptions;

/// Thrown when ```model_config.json``` cannot be read or written.
public class ModelConfigPersistenceException extends Exception {
    /**
     * A fixed UID keeps the serialized form stable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public ModelConfigPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
