package oracle.dbtools.datatools;

/**
 * The file format settings shared by the import (load) and export (unload) sides: format name,
 * delimiter, enclosures, encoding, header and record terminator. The mode tells which wizard the
 * settings belong to.
 */
public class BaseDataFormat {
    /**
     * The mode constants tell which wizard the settings belong to.
     */
    public static final int EXPORT_WIZARD = 0;
    public static final int IMPORT_WIZARD = 1;

    public static final String DELIMITER = ","; //$NON-NLS-1$
    public static final String ENCLOSURE_LEFT = "\""; //$NON-NLS-1$
    public static final String ENCLOSURE_RIGHT = "\""; //$NON-NLS-1$
    public static final String LINE_TERMINATOR = DataToolsResources.ENV_DEFAULT;

    private final int mode;
    private String format;
    private String delimiter = DELIMITER;
    private boolean enclosures = true;
    private String enclosureLeft = ENCLOSURE_LEFT;
    private String enclosureRight = ENCLOSURE_RIGHT;
    /**
     * New formats write and read UTF-8 unless set.
     */
    private String encoding = "UTF-8"; //$NON-NLS-1$
    private boolean header = true;
    /**
     * Null by default, which means the platform's line separator.
     */
    private String recordTerminator;

    public BaseDataFormat(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public boolean getEnclosures() {
        return enclosures;
    }

    public void setEnclosures(boolean enclosures) {
        this.enclosures = enclosures;
    }

    public String getEnclosureLeft() {
        return enclosureLeft;
    }

    /** An empty or null left enclosure turns enclosures off. */
    public void setEnclosureLeft(String enclosureLeft) {
        this.enclosureLeft = enclosureLeft;
        // Setting the left enclosure also resets the enclosures flag. Call setEnclosures
        // afterwards to override it, or it is overwritten.
        this.enclosures = enclosureLeft != null && !enclosureLeft.isEmpty();
    }

    public String getEnclosureRight() {
        return enclosureRight;
    }

    public void setEnclosureRight(String enclosureRight) {
        // Not checked here; ExportCL falls back to the left enclosure when this is empty or null.
        this.enclosureRight = enclosureRight;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isHeader() {
        return header;
    }

    /**
     * The setter is named isHeader and takes the flag.
     */
    public void isHeader(boolean header) {
        this.header = header;
    }

    /** The record terminator, or null for the platform's line separator. */
    public String getRecordTerminator() {
        return recordTerminator;
    }

    public void setRecordTerminator(String recordTerminator) {
        this.recordTerminator = recordTerminator;
    }
}
