package oracle.dbtools.rag.exceptions;

/// Thrown when an embedding store cannot be created or opened.
public class EmbeddingStoreException extends Exception {
    /**
     * A fixed UID keeps the serialized form stable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public EmbeddingStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
