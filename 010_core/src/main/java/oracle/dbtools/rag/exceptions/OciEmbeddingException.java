package oracle.dbtools.rag.exceptions;

/// Thrown when the cloud embedding service cannot produce embeddings.
public class OciEmbeddingException extends RuntimeException {
    /**
     * Unchecked, so it can leave the embedding model's methods undeclared.
     */
    private static final long serialVersionUID = 1L;

    public OciEmbeddingException(String message) {
        super(message);
    }

    public OciEmbeddingException(String message, Throwable cause) {
        super(message, cause);
    }
}
