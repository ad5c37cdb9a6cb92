package oracle.dbtools.importer.readers;

import java.util.EventObject;

/**
 * A message a data reader hands to its listeners while it reads.
 */
public class DataReaderEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String message;

    public DataReaderEvent(String message) {
        super(message);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
