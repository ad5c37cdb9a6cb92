package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.dbtools.raptor.utils.DataTypesUtil;

/**
 * Base of the row sources that feed a {@link ResultsFormatter}: it keeps the column names,
 * sizes, precisions and scales, the formatter being fed ({@link #m_formatter}, set by
 * {@link ResultsFormatter#setDataProvider(IResultsFormatterWrapper)}) and the row count.
 */
public abstract class ResultsFormatterWrapper implements IResultsFormatterWrapper {

    /** The formatter the rows go to. */
    protected ResultsFormatter m_formatter;

    /** Rows fed so far by the current print. */
    protected long m_rowNum = 0;

    /**
     * These start empty, and the setters turn a null into an empty value, so the getters never see
     * null.
     */
    private List<String> m_columnNames = new ArrayList<>();
    private int[] m_columnSizes = new int[0];
    private int[] m_precisions = new int[0];
    private int[] m_scales = new int[0];
    /**
     * Volatile because interrupt() may run on a different thread from the one printing.
     */
    private volatile boolean m_interrupted;

    /** Called by the formatter this wrapper is given to. */
    public void setParent(ResultsFormatter formatter) {
        m_formatter = formatter;
    }

    public ResultsFormatter getParent() {
        return m_formatter;
    }

    public void setColumnNames(List<String> names) {
        // The list is kept as given, so later changes by the caller show through.
        m_columnNames = names != null ? names : new ArrayList<>();
    }

    public List<String> getColumnNames() {
        return m_columnNames;
    }

    public void setColumnSizes(int[] sizes) {
        m_columnSizes = sizes != null ? sizes : new int[0];
    }

    public void setPrecisions(int[] precisions) {
        m_precisions = precisions != null ? precisions : new int[0];
    }

    public void setScales(int[] scales) {
        m_scales = scales != null ? scales : new int[0];
    }

    @Override
    public int getColumnCount() {
        return m_columnNames.size();
    }

    @Override
    public String getColumnName(int col) {
        return col >= 0 && col < m_columnNames.size() ? m_columnNames.get(col) : null;
    }

    public int getColumnSize(int col) {
        // An index outside the range gives 0 rather than throwing; the same holds for precision
        // and scale.
        return col >= 0 && col < m_columnSizes.length ? m_columnSizes[col] : 0;
    }

    public int getPrecision(int col) {
        return col >= 0 && col < m_precisions.length ? m_precisions[col] : 0;
    }

    public int getScale(int col) {
        return col >= 0 && col < m_scales.length ? m_scales[col] : 0;
    }

    /** The number of rows fed so far. */
    public long getRowNum() {
        return m_rowNum;
    }

    /** The JDBC type (java.sql.Types) of a column (0-based). */
    public abstract int getDataType(int col) throws SQLException;

    /** The database type name of a column (0-based). */
    public abstract String getDataTypeName(int col) throws SQLException;

    /**
     * A value as display text in the session's NLS formats (dates, timestamps, numbers); LOBs
     * are read whole. Null stays null, for each format to write as it writes a null.
     */
    public Object getValue(Object obj) {
        if (obj == null) {
            return null;
        }
        // Integer.MAX_VALUE as the limit makes LOBs read whole. A null text becomes "", so only a
        // null input gives null.
        String s = DataTypesUtil.stringValue(obj, getConnection(), Integer.MAX_VALUE);
        return s == null ? "" : s; //$NON-NLS-1$
    }

    @Override
    public abstract Connection getConnection();

    @Override
    public String getSQL() {
        return null;
    }

    @Override
    public int print() throws IOException {
        try {
            // Printing with no updater. An ExecutionException ends the print with the rows counted
            // so far.
            return print(null);
        } catch (ExecutionException e) {
            return (int) m_rowNum;
        }
    }

    @Override
    public abstract int print(IRaptorTaskProgressUpdater updater) throws IOException, ExecutionException;

    /** Asks a running print to stop after the current row. */
    public void interrupt() {
        m_interrupted = true;
    }

    /** True when {@link #interrupt()} was called or the printing thread was interrupted. */
    public boolean isInterrupted() {
        // Thread.isInterrupted does not clear the flag, so the thread stays marked as interrupted.
        return m_interrupted || Thread.currentThread().isInterrupted();
    }

    @Override
    public void close() {
    }
}
