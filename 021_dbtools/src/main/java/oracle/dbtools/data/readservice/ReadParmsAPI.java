package oracle.dbtools.data.readservice;

/**
 * What every data reader is told: whether the data has a header row (and whether it comes
 * before the skipped rows), how many rows to skip, how many to read at most, and optionally
 * which reader to use.
 */
public abstract class ReadParmsAPI {
    /**
     * Any value of zero or less counts as no limit; see isLimitRows.
     */
    public static final int UNLIMITED = -1;

    /** The formats a reader can read. */
    public enum SERVICE_TYPE {
        CSV,
        DELIMITED,
        XLS,
        XLSX
    }

    private final boolean _header;
    private final boolean _headerBeforeSkip;
    private final int _skipRows;
    private final int _limitRows;
    private final ReadService.Builder _readServiceBuilder;

    /**
     * Values are stored as given; nothing here checks skipRows or limitRows.
     */
    protected ReadParmsAPI(boolean header, boolean headerBeforeSkip, int skipRows, int limitRows,
            ReadService.Builder readServiceBuilder) {
        _header = header;
        _headerBeforeSkip = headerBeforeSkip;
        _skipRows = skipRows;
        _limitRows = limitRows;
        _readServiceBuilder = readServiceBuilder;
    }

    public abstract SERVICE_TYPE getServiceType();

    /** True when the first (non-skipped) row holds the column names. */
    public boolean isHeader() {
        return _header;
    }

    /** True when the header row comes before the rows to skip. */
    public boolean isHeaderBeforeSkip() {
        return _headerBeforeSkip;
    }

    public int getSkipRows() {
        return _skipRows;
    }

    /** The most rows to read, or {@link #UNLIMITED}. */
    public int getLimitRows() {
        return _limitRows;
    }

    public boolean isLimitRows() {
        // False for both UNLIMITED and 0, so a limit of 0 counts as no limit here.
        return _limitRows > 0;
    }

    /** The builder of the reader to use, or null for the one matching the service type. */
    public ReadService.Builder getReadServiceBuilder() {
        return _readServiceBuilder;
    }
}
