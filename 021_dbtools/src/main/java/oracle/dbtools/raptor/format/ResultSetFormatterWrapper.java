/*
 * Feeds a JDBC result set to a formatter, one row at a time. The constructors record the result
 * set, the SQL text and an optional list of export columns. Most of them then read the metadata
 * once to fill column names, sizes, scales and precisions. Output column i maps to result set
 * column i+1, or to m_exportCols.get(i)+1. print calls the formatter's start, then startRow,
 * printColumn for each column and endRow for each row, and finally end, stopping at the row limit,
 * on interruption or on error. Nested cursor values are closed once printed, while the main result
 * set stays open until close.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.arbori.util.DbObjNames;
import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.util.Closeables;
import oracle.jdbc.OracleResultSet;

public class ResultSetFormatterWrapper extends ResultsFormatterWrapper {

    private ResultSet m_rs;
    private ResultSetMetaData m_meta;
    private String m_sql;
    private int[] m_dataTypes;
    /**
     * PROPRIETARY makes readColumn read through the Oracle object wrapper when the result set is
     * an OracleResultSet; GENERIC always uses plain JDBC reads.
     */
    private ObjectType m_objectType = ObjectType.PROPRIETARY;
    public enum ObjectType { GENERIC,PROPRIETARY}
    /**
     * Row limit for print; 0 means no limit.
     */
    private int _maxRows = 0;
    private Parsed m_parsed;
    /**
     * Zero-based result set column indexes to export, in output order; null means every column.
     */
    private ArrayList<Integer> m_exportCols = null;   

    public ResultSetFormatterWrapper() {
        m_objectType = ObjectType.PROPRIETARY;
    }

    public ResultSetFormatterWrapper(ResultSet rs, int maxRows) {
        this(rs, maxRows, null, null);
    }

    /**
     * setSQL runs inside setResultSet before the metadata is read, so getCol can fall back to
     * names recognized in sql.
     */
    public ResultSetFormatterWrapper(ResultSet rs, int maxRows, Parsed parsed, String sql) {
        setResultSet(rs, ObjectType.PROPRIETARY, parsed, sql);
        _maxRows = maxRows;
    }

    public ResultSetFormatterWrapper(ResultSet rs, ObjectType objectType) {
        setResultSet(rs, objectType,null,null);
    }

    /**
     * Names, sizes and types come from the caller here, so metadata is not read up front; m_meta
     * stays null until getDataTypeName() reads it, and getDataType() therefore needs exportDataTypes.
     */
    public ResultSetFormatterWrapper(ResultSet rs, ArrayList<Integer> exportCols, List<String> exportColNames, int[] exportSizes, int[] exportDataTypes, String sql) {
        m_rs = rs;
        setSQL(sql);
        m_exportCols = exportCols;
        setColumnNames(exportColNames);
        setColumnSizes(exportSizes);
        setPrecisions(exportSizes);
        m_dataTypes = exportDataTypes;
    }

    /**
     * setSQL must come before setResultSet, which names the columns and may need the SQL for its
     * fallback.
     */
    public ResultSetFormatterWrapper(ResultSet rs, ArrayList<Integer> exportCols, String sql) {
        m_exportCols = exportCols;
        setSQL(sql);
        setResultSet(rs);
    }

    public ResultSetFormatterWrapper(ResultSet rs, ArrayList<Integer> exportCols) {
        this(rs, exportCols, null);
    }
    

    /**
     * Number of output columns: the export list's size, or the result set's column count.
     */
    private int m_colCount = 0;
    
    protected void setResultSet(ResultSet rs) {
        m_rs = rs;
        try {
            m_meta = m_rs.getMetaData();
            m_colCount = m_exportCols==null?m_meta.getColumnCount():m_exportCols.size();
            List<String> colNames = new ArrayList<String>();
            // Each array has one spare slot past the last column, which stays 0.
            int[] colSizes = new int[m_colCount + 1];
            int[] precisions = new int[m_colCount + 1];
            int[] scales = new int[m_colCount + 1];
            // For the date and time types, use a fixed width so we dont depend on the nls settings
            // when formatting the data in text file i.e. TXT, CSV, LDR
            for (int i = 0; i < m_colCount; i++) {
                // Example: with export columns [2, 0], output column 0 reads result set column 3
                // and output column 1 reads column 1.
                int ci = m_exportCols==null?i:m_exportCols.get(i);
                String columnName = getCol(ci);
                switch (m_meta.getColumnType(ci + 1)) {
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    colSizes[i] = 25;
                    break;
                default:
                    // Any other column starts as wide as its name, for example 6 for SALARY.
                    colSizes[i] = columnName.length();
                }
                colNames.add(columnName);
                scales[i] = m_meta.getScale(ci + 1);
                precisions[i] = m_meta.getPrecision(ci + 1);
            }
            setColumnNames(colNames); 
            setColumnSizes(colSizes);   
            setScales(scales);
            setPrecisions(precisions);         
        } catch (SQLException e) {
            // On a metadata failure the handler receives the exception, and names, sizes, scales
            // and precisions are left as they were.
            ExceptionHandler.handleException(e);
        }
    }

    protected void setResultSet(ResultSet rs, ObjectType objectType) {
        m_objectType = objectType;
        setResultSet(rs);
    }
    
     /**
      * Uses the driver's name unless it is null or contains '-' or '/'. In that case the name
      * recognized from the SQL at the same index is tried, with mixed case handled by DbObjNames.
      * If that fails or is null, the driver's name is kept, or 'COL' plus the index when there is
      * none; for example, a null name at index 2 with no SQL gives COL2.
      */
     private String getCol(int i) {
    	 String columnName = null;
    	 try {  
			 columnName = m_meta.getColumnName(i+1);
    	 } catch(SQLException ex) {
    		 logException(String.format("getColumnName(%d) failed", i), ex);
    	 }
    	 if(columnName == null || columnName.contains("-") || columnName.contains("/")) {
			 try {
				 String newColName = getColumnNameFromParsed2(i);
				 if(newColName == null) throw new Exception(String.format("recognized name for column at index %d is null", i));
				 return DbObjNames.handleMixedCase(newColName);
			 } catch(Throwable ex) {
				 logException(String.format("getColumnNameFromParsed2(%d) failed", i), ex);
				 return columnName==null?("COL"+i):columnName;
			 }
    	 } else {
    		 return columnName;
    	 }
    }
    
    private static void logException(String message, Throwable thrown) {
		Logger l = Logger.getLogger("oracle.dbtools");
		l.log(Level.WARNING, message, thrown);
	}

	private List<String> recogCols = null; 
    /**
     * Recognized names are parsed from m_sql once and cached until setSQL changes the text;
     * returns null when there is no SQL or when i is past the end of the list.
     */
    public String getColumnNameFromParsed2(int i) {
    	if(m_sql == null) return null;
    	if(recogCols == null) {
    		recogCols = SqlRecognizer.getColumnNames(m_sql);
    	}
    	if(i >= recogCols.size()) {
    		return null;
    	}
    	return recogCols.get(i);
    }
    

    protected void setResultSet(ResultSet rs, ObjectType objectType, Parsed parsed, String sql) {
        m_objectType = objectType;
        setSQL(sql);
        m_parsed = parsed;
        setResultSet(rs);
    }

    @Override
    public Connection getConnection() {
        Connection conn = null;
        try {
            // Any SQLException leaves the result null.
            conn = m_rs.getStatement().getConnection();
        } catch (SQLException e) {
            // Do nothing
        }

        return conn;
    }

    @Override
    public int getDataType(int col) throws SQLException {

        // Without export columns the index maps directly. With them, the caller's type array is
        // used when given; otherwise the export index is looked up in the metadata.
        if (m_exportCols == null) {
            String colTypeName = m_meta.getColumnTypeName(col+1);
            return m_meta.getColumnType(col + 1);
        } else if (m_dataTypes == null) {
            return m_meta.getColumnType(m_exportCols.get(col) + 1);
        } else {
            return m_dataTypes[col];
        }
    }

    @Override
    public String getDataTypeName(int col) throws SQLException {
        if (m_exportCols == null) {
            return m_meta.getColumnTypeName(col + 1);
        } else {
            if (m_meta == null) {
                // The constructor that takes the export types reads no metadata: fetch it once.
                m_meta = m_rs.getMetaData();
            }
            return m_meta.getColumnTypeName(m_exportCols.get(col) + 1);
        }
    }

    /**
     * Runs the same loop with no progress updater; if an ExecutionException escapes, 0 is
     * returned.
     */
    @Override
    public int print() throws IOException {
        int ret = 0;

        try {
            ret = print(null);
        } catch (ExecutionException e) {
            // Do nothing
        }

        return ret;
    }

    @Override
    public String getSQL() {
        return getmSql();
    }

    private String getmSql() {
        return m_sql;
    }
    
    public void setSQL(String sql) {
        m_sql = sql;
        recogCols = null;
    }

    @Override
    public int print(IRaptorTaskProgressUpdater updater) throws IOException, ExecutionException {
        int ret = 0;

        // start runs outside the try, so an IOException from it propagates and end is not called.
        m_formatter.start();
        try {

            // Computed once before the loop; null unless the formatter is a DelimitedFormatter.
            boolean[] directStringColumns = getDirectStringColumns();
            // loop over result set, sending to formatter therefore this works
            // for query and error cursors
            m_rowNum = 0;
            // Advances through ResultSetFormatter.replaceNext when the formatter is a spool-max
            // candidate, otherwise through next(). The row is then kept while there is no limit,
            // while fewer than _maxRows rows have been printed, or while the limit applies to
            // spooling only. Example: with _maxRows 2, the third pass finds m_rowNum 2, which is
            // not below 2, and stops.
            while (m_rs != null && (
            		((m_formatter.isCandidateForSpoolMax()) ? ResultSetFormatter.replaceNext(m_rowNum, _maxRows,
                            m_formatter.getScriptContext(), m_formatter.getOutputStream(), m_rs, null, m_formatter)
                            : m_rs.next()
                            ))
                    && (_maxRows ==0 || m_rowNum < _maxRows || ResultSetFormatter.maxRowsSpoolOnly(m_formatter.getScriptContext())) ) {
                if (updater != null) {
                    // checkCanProceed signals a stop by throwing ExecutionException; the catch
                    // below then cancels the statement.
                    updater.checkCanProceed();
                } else {
                    // Without an updater, an interruption cancels the running statement and ends
                    // the loop, keeping the rows already printed.
                    if (isInterrupted()) {
                        m_rs.getStatement().cancel();
                        break;
                    }
                }
                // Incremented before startRow, so the count already includes the row being
                // printed.
                m_rowNum++;
                m_formatter.log(Messages.getString("ResultSetFormatterWrapper.1") + m_rowNum); //$NON-NLS-1$
                m_formatter.startRow();
                Object o = null;
                if (m_exportCols == null) {
                    for (int ii = 0; ii < m_meta.getColumnCount(); ii++) {
                        // The whole-result-set path falls back to getObject when the Oracle
                        // wrapper read fails; the export path below does not.
                        o = readColumn(ii + 1, directStringColumns != null && directStringColumns[ii], true);
                        m_formatter.printColumn(o, ii, ii);
                        if (o instanceof ResultSet) {
                            // A formatter must finish reading a nested cursor inside printColumn,
                            // since it is closed here.
                            Closeables.close((ResultSet) o);
                        }
                    }
                } else {
                    for (int ii = 0; ii < m_exportCols.size(); ii++) {
                        o = readColumn(m_exportCols.get(ii) + 1, directStringColumns != null && directStringColumns[ii], false);
                        m_formatter.printColumn(o, ii, ii);
                        if (o instanceof ResultSet) {
                            Closeables.close((ResultSet) o);
                        }
                    }
                }
                // Each nested cursor is closed right after its column is printed.
                m_formatter.endRow();

                // ret tracks how many rows have been printed so far.
                ret = (int) m_rowNum;
            }
        } catch (ExecutionException e) {
            // A stop request cancels the statement; a failure to cancel is handled here and not
            // thrown.
            try {
                if (m_rs != null) {
                    m_rs.getStatement().cancel();
                }
            } catch (Exception exp) {
                ExceptionHandler.handleException(exp);
            }
        } catch (SQLException e) {
           // SQL and IO errors are handled and not rethrown, so end still writes the formatter's
           // footer.
           ExceptionHandler.handleException(e);
        } catch (IOException e) {
            ExceptionHandler.handleException(e);
        }
        // at end write the footers for formatter
        m_formatter.end();
        // the result set is not closed here; that is done by close()

        return ret;
    }

    /**
     * Only a DelimitedFormatter gets string reads; for it, CHAR, VARCHAR, NCHAR and NVARCHAR
     * columns are marked, indexed by output column.
     */
    private boolean[] getDirectStringColumns() throws SQLException {
        if (!(m_formatter instanceof DelimitedFormatter)) {
            return null;
        }
        int columnCount = m_exportCols == null ? m_meta.getColumnCount() : m_exportCols.size();
        boolean[] directStringColumns = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            directStringColumns[i] = isDirectStringType(getDataType(i));
        }
        return directStringColumns;
    }

    /**
     * resultSetColumn is 1-based; marked string columns skip object reads entirely and use
     * getString.
     */
    private Object readColumn(int resultSetColumn, boolean directString, boolean catchOracleObjectFailure) throws SQLException {
        if (directString) {
            return m_rs.getString(resultSetColumn);
        }

        /*
         * For proprietary Oracle result sets, read the value through the Oracle
         * object wrapper. When requested, fall back to the plain JDBC value if
         * the wrapped read fails.
         */
        if (m_objectType == ObjectType.PROPRIETARY && m_rs instanceof OracleResultSet) {
            if (catchOracleObjectFailure) {
                try {
                	return ScriptUtils.getOracleObjectWrap((OracleResultSet) m_rs, resultSetColumn);
                } catch (SQLException e) {
                    return m_rs.getObject(resultSetColumn);
                }
            } else {
            	return ScriptUtils.getOracleObjectWrap((OracleResultSet) m_rs, resultSetColumn);
            }
        }

        return m_rs.getObject(resultSetColumn);
    }

    private static boolean isDirectStringType(int type) {
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.NVARCHAR || type == Types.NCHAR;
    }

    @Override
    public void close() {
        // There is nothing to close when no result set was given, as with the no-argument
        // constructor.
        if (m_rs != null) {
            DBUtil.closeResultSet(m_rs);
        }
    }
}
