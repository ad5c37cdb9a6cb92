package oracle.dbtools.data.loadservice;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.data.formattors.DataTypeFormatterRegistry;
import oracle.dbtools.data.formattors.ITypeFormattor;
import oracle.dbtools.data.model.Column;
import oracle.dbtools.data.readservice.DataFormatException;
import oracle.jdbc.OraclePreparedStatement;

/**
 * JDBC Batch load service
 */
public class LoadServiceJdbcBatch extends LoadService {

	public static final String SERVICE_TYPE = "JDBC_BATCH";

	private String _insertForErrSql; // insert statement used to output the failed rows
	ArrayList<Column> _loadCols;
	boolean _batchErrInit = false;

	/**
	 * serviceType - getType()
	 * @return JDBC_BATCH
	 */
	@Override
	public String getType() {
		return SERVICE_TYPE;
	}
	
	/**
	 * Load the data using JDBC Batch
	 */
	@Override
	protected void doLoad() {
		this.getLogger().log(Level.INFO, "load start");

		int batchSize    = this.getLoadParms().getBatchRows();
		ArrayList<Object> batchRowsList = new ArrayList<Object>(batchSize);
		int commitBatch  = this.getLoadParms().getBatchesPerCommit();

		long batchCount = 0;
		long fromRow = 1, toRow = 0;
		StringBuffer exceptionMessages = null;
		boolean isStatementValid=false;
		try {		
			LoadSql loadSql = new LoadSql(this.getSchemaName(), this.getTableName(), this.getLoadParms().getLocale());
        			loadSql.useQuotedNames(true);
			this.getReader().start();

			// Read header row if exists else create columnNames
			Object[] row;
			if (!this.getReaderParms().isHeader()) {
				row = new String[this.getTable().getColumnCount()];
				for (int i = 0; i < this.getReaderParms().getSkipRows(); i++) {
					if (this.getReader().hasMoreRows()) {
						this.getReader().readline(); // ignore skips in loader
					}
				}
			} else {
				try {
					row = this.getReader().getColumnNames();
				}
				catch (DataFormatException e) {
					throw new DataLoadException(e.getMessage(), ExitCode.EXIT_SEVERE);
				}

				// check if Headers were expected but not detected 
				if (row == null || row.length == 0) {
					throw new DataLoadException(translate("HEADER_NOT_FOUND"), ExitCode.EXIT_SEVERE);
				}
			}

			// for each data file column, get the column information and populate format for any date or timestamp column types
			_loadCols = new ArrayList<Column>();
			List<String> uniqueIds = new ArrayList<String>();
			for (int i = 0; i < row.length; i++) {
				Column column = null;
				if (!this.getReaderParms().isHeader()) {
					column = this.getTable().getColumnByIndex(i);
				} else {
					String name = getCleanName(getColumnName((String) row[i]), uniqueIds);
					column = this.getTable().getColumnByName(ColumnIdentifier.of(name).effectiveDatabaseName());
				}
				if (column == null) {
					if (this.getLoadParms().isUnknownColumnsFail()) {
						throw new DataLoadException(translate("UNKNOWN_COL", new Object[] { (String) row[i] }), ExitCode.EXIT_SEVERE);
					} else {
						// exclude unknown columns
					}
				} else {
					// set column sourceColID to get position of col in column data
					column.setSourceColID(i);
					// check column metadata first for format - null or empty is ignored
					boolean customFormatSet = false;
					ColumnMetadata columnMetadata = this.columnMetadata(column.getName());
				    if (columnMetadata != null) {
						String format = columnMetadata.format();
						if (format != null && !format.isEmpty()) {
							column.setFormat(format);
							customFormatSet = true;
						}
					}
					// if not custom format and col is a date or timestamp then set format - i.e. from scanned model or loadSettings
					if (!customFormatSet) {
						if (column.getType().equals("DATE")) {
							column.setFormat(useScannedModel() ? getScannedDateFormat() : getLoadParms().getDataFormat());
						} else if (column.getType().equals("TIMESTAMP")) {
							column.setFormat(useScannedModel() ? getScannedTimestampFormat() : getLoadParms().getTimestampFormat());
						} else if (column.getType().equals("TIMESTAMP WITH TIME ZONE") || column.getType().equals("TIMESTAMP WITH LOCAL TIME ZONE")) {
							column.setFormat(useScannedModel() ? getScannedTimestampTZFormat() : getLoadParms().getTimestampTZFormat());
						}
					}
				}
			}

			// add columns that will be loaded i.e. in data file and not omitted
			int i = 0;
			for (Column col : this.getTable().getColumns()) {
				if (col.getSourceColID() != -1 && loadColumn(col.getName())) {
					_loadCols.add(col);
				} else {

					// Ensure any excluded or missing columns are nullable or identity cols
					// (which could be null cols)
					if (!col.isNullable() && !col.isIdentity()) {
						throw new DataLoadException(translate("OMITTED_COLS"), ExitCode.EXIT_SEVERE);
					}
				}
			}

			// delete or truncate target table if requested.
			String sql = "";
			if (this.getLoadParms().getDeleteRows() != LoadParmsAPI.DELETE_ROWS.FALSE) {
				if (this.getLoadParms().getDeleteRows() == LoadParmsAPI.DELETE_ROWS.TRUE) {
					sql = loadSql.getDeleteStatement();
				} else {
					sql = loadSql.getTruncateStatement();
				}
				PreparedStatement pstmt = getConnection().prepareStatement(sql);
				pstmt.executeUpdate();
			}
			Column[] loadColumns = new Column[_loadCols.size()];
			loadColumns = _loadCols.toArray(loadColumns);
			sql = loadSql.getInsertStatement(loadColumns, row, LoadSql.INSERT_FORMAT.PREPARE);
			// get the insert statement to use to output the failed rows
			if (getLoadParms().getResponseFormat() == LoadParmsAPI.RESPONSE_FORMAT.RESPONSE_SQL) {
				_insertForErrSql = loadSql.getInsertStatement(loadColumns, row, LoadSql.INSERT_FORMAT.ERROR);
			}
			OraclePreparedStatement pstmt = (OraclePreparedStatement) getConnection().prepareStatement(sql);
			// load any remaining rows in data file

			while (this.checkCanProceed() && this.getReader().hasMoreRows() && !this.importLimitReached()) 
			{
				exceptionMessages = new StringBuffer();
				StringBuffer rowData = new StringBuffer();
				try {
					// load until parser (this.reader) is done or the cancelscan or cancelimport is set
					if (this.isCancelled())
						break; // get out on cancel
					try {
						row = this.getReader().readline();
					} catch (DataFormatException e) {
						// record the format error and use the columns that were parsed
						exceptionMessages.append("--"+e.getMessage()+"\n");
						row = e.getColumns();
					}
					if (row != null) {

						// change row data to have cols the same as the table
						isStatementValid = getBatchForInsert(this.getTableName(), loadColumns, row, rowData, pstmt, exceptionMessages);

						if (isStatementValid) { // if statement is probably valid add to the batch cache.
							batchRowsList.add(rowData.toString());
							batchCount++;
							this.addRowsProcessed();
						}
					}
					// A row that failed preparation flushes the rows queued before it, so their
					// row numbers stay contiguous and the failed row is reported at its own
					// position right after them.
					if ( (batchCount == batchSize) || ( (exceptionMessages.length() > 0) && batchCount > 0) ) { // execute batch when full or when the current row is in error

						// Rows are numbered from 1 and ranges are inclusive: with fromRow 101 and
						// batchCount 50, toRow is 150.
						toRow = (fromRow + batchCount) - 1;
						updateBatch(fromRow, toRow);
						int[] updateCounts = pstmt.executeBatch();

						processUpdateCounts(updateCounts, batchCount, fromRow, batchRowsList);
						batchCount = 0;
						fromRow = toRow + 1;
						toRow = fromRow;

						batchRowsList.clear(); // reset the arraylist as the row does not have to be output

						// commitBatch counts down executed batches; with 3 batches per commit,
						// every third successful batch commits. Zero or less never commits here.
						if ( (this.getLoadParms().getBatchesPerCommit() > 0) && (--commitBatch < 1)) {
							commitConn();
							// toRow was just moved to the next unexecuted row, so the last
							// committed row is one before it.
							lastCommittedRow(toRow - 1);
							commitBatch = this.getLoadParms().getBatchesPerCommit();
						}
					} 
					// The failed row was never added to the batch, so it is reported alone as a
					// one-row failure and takes up one row number.
					if (exceptionMessages.length() > 0) { // is this an error with the statement - get the reason
						updateBatch( fromRow, fromRow+(batchSize-1));
						// The error output reads row contents from index 0 of this list, so it
						// must hold only the failed row.
						batchRowsList.add(rowData.toString()); // position of error in batch counts from 0
						this.addRowsProcessed();
						toRow = fromRow;
						handleBatchUpdateException( new BatchUpdateException(exceptionMessages.toString(),null), 1, fromRow, toRow, batchRowsList); // output the exception message
						batchRowsList.clear(); // reset the arraylist as the row does not have to be output
						fromRow++;
						toRow = fromRow;
					}
				} catch (BatchUpdateException e) {
					// errors for this batch
					handleBatchUpdateException(e, batchCount, fromRow, toRow, batchRowsList); 

					batchCount = 0;
					fromRow = toRow + 1;
					batchRowsList.clear(); // clear array list after we have used it - don't output row as row not required here
					// A row that failed preparation can trigger the flush that threw, so it is
					// still waiting to be reported after the batch.
					if (exceptionMessages != null && exceptionMessages.length() > 0) { // deal with any preparation errors that occurred prior to db error
						batchRowsList.add(rowData.toString());
						this.addRowsProcessed();
						toRow = fromRow;
						handleBatchUpdateException( new BatchUpdateException(exceptionMessages.toString(),null), 1, fromRow, toRow, batchRowsList); // output the exception message
						batchRowsList.clear(); // reset the arraylist as the row does not have to be output
						fromRow++;
						toRow = fromRow;
					}
					// commit on a batch boundary while proceeding, or on error when configured to commit on error
					if ( (this.checkCanProceed() && this.getLoadParms().getBatchesPerCommit() > 0 && --commitBatch < 1) || 
						 (!this.checkCanProceed() && this.getLoadParms().doCommit() == LoadParmsAPI.DO_COMMIT.COMMIT_ON_ERROR)) {	
						commitConn();

						lastCommittedRow(fromRow - 1);

						commitBatch = this.getLoadParms().getBatchesPerCommit();
					}

				}
			}
			// execute any rows remaining in the last batch
			if (batchCount != 0) {
				toRow = (fromRow + batchCount) - 1;
				updateBatch(fromRow, toRow);
				int[] updateCounts = pstmt.executeBatch();
				processUpdateCounts(updateCounts, batchCount, fromRow, batchRowsList);
				if (checkCanProceed()) {
					lastCommittedRow(toRow);
				}
			}
		} catch (BatchUpdateException e) {
			handleBatchUpdateException(e, batchCount, fromRow, toRow, batchRowsList); 
			if (checkCanProceed()) {
				lastCommittedRow(toRow);
			}
		} catch (SQLException e) {
			this.setExitCodeHighest(ExitCode.EXIT_SEVERE);
			this.getLogger().log(Level.WARNING, e.getMessage());
			this.signalCancel();
		} catch ( DataLoadException e ) {
			if (e.getMessage() != null && e.getMessage().length() > 0) {
				try {
					responseErrorMsg(new String[] { e.getMessage() });
				} catch (Exception e2) {
				}
			}
			this.getLogger().log(Level.WARNING, e.getMessage());
			this.setExitCodeHighest(e.getExitCode());
			this.signalCancel();
		} catch (Exception e) {
			this.getLogger().log(Level.WARNING, e.getMessage());
			this.setExitCodeHighest(ExitCode.EXIT_SEVERE);
			this.signalCancel();
		}
	}
	
	/**
	 * BatchUpdateException occurred - log, output and call the monitor
	 * 
	 * @param e
	 * @param batchCount
	 * @param fromRow
	 * @param toRow
	 * @param batchRowsList
	 */
	private void handleBatchUpdateException(BatchUpdateException e,	long batchCount, long fromRow, long toRow, ArrayList<Object> batchRowsList) {
		// only set the highest - a FAIL will take priority over a warning
		this.setExitCodeHighest(ExitCode.EXIT_WARNING);
		try {
			int[] updateCounts = e.getUpdateCounts();
			String[] lines = new String[2];
			lines[0] = translate("LOAD_PROGRESS_INS_FAIL2", new Object[] { " " + fromRow + " ", " " + toRow + " " });
			if (batchCount == 1) {
				lines[0] = translate("LOAD_PROGRESS_INS_FAIL", new Object[] { " " + fromRow + " " });
			}
			// Drops the last character of the driver message; an empty message would make
			// substring throw.
			lines[1] = e.getMessage().substring(0, e.getMessage().length() - 1);
			responseErrorMsg(lines);
			this.getLogger().log(Level.INFO, lines[0]);
			this.getLogger().log(Level.INFO, lines[1]);
			// output the failed rows of the batch
			processUpdateCounts(updateCounts, batchCount, fromRow, batchRowsList);
			updateBatchException(fromRow, e);

			if (!checkCanProceed()) {
				this.signalCancel();
			}
		} catch (IOException ioe) {
			// Only the top stack frame is logged as the message; the full exception is attached.
			this.getLogger().log(Level.WARNING, ioe.getStackTrace()[0].toString(), ioe);
			this.setExitCodeHighest(ExitCode.EXIT_SEVERE);
			this.signalCancel();
		}
	}


	
	/**
	 * Process the batch update counts looking for failures
	 * 
	 * @param updateCounts
	 * @param batchCount
	 * @param fromRow
	 * @param batchRowsList
	 * @throws IOException 
	 */
	private void processUpdateCounts(int[] updateCounts, long batchCount, long fromRow, ArrayList<Object> batchRowsList)	throws IOException {

		long initialRow = fromRow;
		// Without update counts, no row can be told apart, so every row of the batch is reported
		// as failed.
		if (updateCounts == null || updateCounts.length < 1) {
			// the JDBC driver may not return update counts
			// output all rows as failing when no update counts are returned
			for (int i = 0; i < batchCount; i++) {
				String rowContents = (String) batchRowsList.get(i);
				responseWriteErrRow(fromRow, rowContents);
				updateRowErrorDetails(initialRow, fromRow, _insertForErrSql + rowContents);
				fromRow++;
			}
			return;
		}
		boolean error = false;
		// Index i in updateCounts matches index i in batchRowsList, and fromRow advances for each
		// row so that row numbers stay aligned.
		for (int i = 0; i < updateCounts.length; i++) {
			if (updateCounts[i] == Statement.EXECUTE_FAILED) {
				if (!error) {
					error = true;
				}
				String rowContents = (String) batchRowsList.get(i);
				responseWriteErrRow(fromRow, rowContents);
				// update error details for this row
				updateRowErrorDetails(initialRow, fromRow, _insertForErrSql + rowContents);
			}
			fromRow++;
		}

		// BatchUpdateException may occur before all rows have been attempted. In this case some of the rows have not had an errorCount returned and will have been rolled back so they must be flagged
		// as errors even if they were ok
		if (updateCounts.length < batchCount) {
			for (int i = updateCounts.length; i < batchCount; i++) {
				String rowContents = (String) batchRowsList.get(i);
				responseWriteErrRow(fromRow, rowContents);
				// update error details for this row
				updateRowErrorDetails(initialRow, fromRow, _insertForErrSql + rowContents);
				fromRow++;
			}
		}
	}

	/**
	 * Write out a row that has caused an error
	 * 
	 * @param rowNumber
	 * @param row
	 * @throws IOException 
	 */
	private void responseWriteErrRow(long rowNumber, String row) throws IOException {
		this.addRowsError();
		String msg = translate("ROW", new Object[] { rowNumber });
		if (getLoadParms().isResponseFormatSql()) {
			responseWrite("--" + msg);
			responseWrite(_insertForErrSql + row);
		} else if (getLoadParms().isResponseFormatRaw()) {
			// output the row with the error message
			responseWrite("#" + translate("ERROR") + " " + msg);
			// In raw format the stored row starts with "(" and ends with ");"; this keeps only the
			// values between them.
			responseWrite(row.substring(1, row.length()-2));
		}
	}
	
	/**
	 * Binds one data row to pstmt in the order of cols and builds rowData as "(v1,v2,...);" for
	 * error output. Returns false and adds nothing to the batch if any column fails; column errors
	 * are appended to exceptionMessages.
	 */
	private boolean getBatchForInsert(String tableName, Column[] cols, Object[] row, StringBuffer rowData, OraclePreparedStatement pstmt, StringBuffer exceptionMessages) {
		
		// Get row data in order required for insert
		ArrayList<Object> orderedRowList = new ArrayList<Object>();
		for (int i = 0; i < cols.length; i++) {
			// This checks the source position against the row length; any missing value is bound
			// as an empty string.
			if (cols[i].getSourceColID() < row.length) {
				orderedRowList.add(row[cols[i].getSourceColID()]);
			} else {
				orderedRowList.add("");
			}
		}
		Object[] orderedRow = orderedRowList.toArray();

		String delim = "(";

		ITypeFormattor fmtor = null;
		for (int i = 0; i < orderedRow.length; i++) {
			// Column i of cols matches parameter i + 1 of the insert statement, because JDBC
			// parameters start at 1.
			fmtor = DataTypeFormatterRegistry.getInstance().getFormattor(cols[i].getType());
			if (fmtor == null) {
				// fall back to the VARCHAR2 formatter
				fmtor = DataTypeFormatterRegistry.getInstance().getFormattor("VARCHAR2");
			}
			fmtor.setLocale(this.getLoadParms().getLocale());
			fmtor.setConnection(getConnection());
			try{

				rowData.append(delim);

				rowData.append(this.getLoadParms().isResponseFormatRaw() ? orderedRow[i].toString() : fmtor.formatData(orderedRow[i], cols[i]));
			
				// formatDataForJava should return an object type that should be the same as
				// fmtor.getSqlType    - as long as types are changes are made at the same time.
				Object colData = fmtor.formatDataForJava(orderedRow[i], cols[i]);
				
				// If string then coerce to string else set object    type to sqltype. 
				// We set a null object of cols[i].javaSqlType if null.
				
				 
				if (colData != null && colData instanceof String) // default to setString and let JDBC convert the String to the type
				{
					String colString = (String) colData;
					// An empty string, two single quotes, or the text NULL is bound as SQL NULL of
					// the column's type.
					if (colString == null || colString.length() == 0 ||  colString.equals("''") || colString.equals("NULL")) {
						pstmt.setNull(i + 1, fmtor.getSqlType(cols[i].getType()));
					} else {
						if (cols[i].getType().equals("NCHAR") || cols[i].getType().equals("NVARCHAR2")) {
							// NCHAR and NVARCHAR2 parameters must be marked with the national form
							// of use before setString, or they bind as database character set
							// data.
							pstmt.setFormOfUse( i+1, OraclePreparedStatement.FORM_NCHAR );														
						}
						pstmt.setString(i + 1, colString );
					}
				} else { // represent sqltype other than String as Object
					pstmt.setObject(i + 1, colData, fmtor.getSqlType(cols[i].getType()));
				}
			}catch (Exception e) {
				String details = (e.getMessage() != null && !e.getMessage().equals("null")) ? e.getMessage() : LoadResources.getString("FMT_ERR");
				exceptionMessages.append(cols[i].getName() + ": " + details + " ");
			}
			// Each column is appended even after an error, so rowData always has one value slot
			// per column.
			delim = ",";
		}
		rowData.append(");");

		// The row is added to the batch only when every column bound without error, so the batch
		// never holds a partly bound row.
		if (exceptionMessages.length() == 0) {
			try {
				pstmt.addBatch();
			} catch (Exception e) {
				exceptionMessages.append(e.getMessage());
			}
		}
		
		return exceptionMessages.length() == 0;
	}

}
