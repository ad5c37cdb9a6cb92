package oracle.dbtools.importer.readers;

/**
 * A file could not be opened or read by a data reader.
 */
public class DataReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataReaderException(String message) {
        super(message);
    }
}
