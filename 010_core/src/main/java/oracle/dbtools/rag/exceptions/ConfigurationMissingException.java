package oracle.dbtools.rag.exceptions;

/// Thrown when ```model_config.json``` or one of its model sections is missing.
public class ConfigurationMissingException extends Exception {
    /**
     * A fixed UID keeps the serialized form stable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public ConfigurationMissingException(String message) {
        super(message);
    }
}
