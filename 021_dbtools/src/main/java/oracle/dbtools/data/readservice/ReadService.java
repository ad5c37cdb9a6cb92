package oracle.dbtools.data.readservice;

import java.io.InputStream;
import java.util.Locale;

/**
 * Reads rows of data (e.g. delimited text) one at a time: {@link #start()}, then
 * {@link #getColumnNames()} when there is a header, then {@link #hasMoreRows()} /
 * {@link #readline()} until the end, then {@link #close()}.
 */
public interface ReadService {

    /** Makes a reader for an input stream and its parameters. */
    interface Builder {
        /**
         * Called after inputStream, parms and responseLocales; each of those returns a Builder, so
         * the calls chain.
         */
        ReadService build();

        Builder inputStream(InputStream inputStream);

        Builder parms(ReadParmsAPI parms);

        Builder responseLocales(Iterable<Locale> responseLocales);
    }

    /** The file type (extension) read. */
    String getType();

    String getFormat();

    /** The column names: the header row, or generated names when there is none. */
    String[] getColumnNames() throws DataFormatException;

    int getColumnCount();

    /**
     * Not part of the sequence above; ReadServiceBase makes it a no-op.
     */
    void open();

    /** Starts (or restarts) reading from the beginning of the input. */
    void start();

    boolean hasMoreRows();

    /** As {@link #hasMoreRows()}, stopping after {@code limit} rows. */
    boolean hasMoreRows(int limit);

    /** The current row's values. */
    Object[] readline() throws DataFormatException;

    void close();
}
