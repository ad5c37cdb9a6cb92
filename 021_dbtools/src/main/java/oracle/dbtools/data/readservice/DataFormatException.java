package oracle.dbtools.data.readservice;

/**
 * A row of the data could not be read as it should (e.g. an enclosure is not closed). The
 * columns that could be read are kept, so a loader can still use them.
 */
public class DataFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorOffset;
    private final String line;
    private final String[] columns;

    public DataFormatException(String message) {
        // No position, line or columns: the offset is -1 and the others are null.
        this(message, -1, null, null);
    }

    /**
     * @param message     what is wrong
     * @param errorOffset where in the line (1-based), or -1
     * @param line        the line read
     * @param columns     the columns read before the error
     */
    public DataFormatException(String message, int errorOffset, String line, String[] columns) {
        super(message);
        this.errorOffset = errorOffset;
        this.line = line;
        // The array is kept as passed, so later changes to it show here.
        this.columns = columns;
    }

    public int getErrorOffset() {
        return errorOffset;
    }

    public String getLine() {
        return line;
    }

    /** The columns read before the error; may be null. */
    public String[] getColumns() {
        return columns;
    }
}
