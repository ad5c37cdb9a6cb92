package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Connection;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;

/**
 * The source of rows for a {@link IResultFormatter}: column descriptions and a print loop that
 * feeds the formatter.
 */
public interface IResultsFormatterWrapper {

    /**
     * Column indexes run from 0 to this count minus one.
     */
    int getColumnCount();

    /**
     * In ResultsFormatterWrapper, an index outside that range gives null.
     */
    String getColumnName(int col);

    /** Feeds every row to the formatter; returns the number of rows. */
    int print() throws IOException;

    /** As {@link #print()}, checking the updater for pause and cancel between rows. */
    int print(IRaptorTaskProgressUpdater updater) throws IOException, ExecutionException;

    /** The connection the rows come from, or null. */
    Connection getConnection();

    /** The query that produced the rows, or null. */
    String getSQL();

    /** Releases the rows' source. */
    void close();
}
