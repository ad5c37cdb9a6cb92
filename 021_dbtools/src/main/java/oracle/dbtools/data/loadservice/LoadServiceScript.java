package oracle.dbtools.data.loadservice;

import java.util.ArrayList;
import java.util.logging.Level;

import oracle.dbtools.data.model.Column;
import oracle.dbtools.data.model.LoadField;
import oracle.dbtools.data.model.Table;
import oracle.dbtools.data.readservice.DataFormatException;

/**
 *
 * Load service that generates DDL/DML script only, which when run inserts the
 * data into the database.
 *
 */

public class LoadServiceScript extends LoadService {
	public static final String SERVICE_TYPE = "SCRIPT";

	/**
	 * serviceType - getType()
	 * @return SCRIPT
	 */
	@Override
	public String getType() {
		return SERVICE_TYPE;
	}

	/**
	 * Send the generated ddl to the output
	 * @param ddl
	 */
	@Override
	protected void handleGeneratedDdl(String ddl) {
		// When no table was given, the table is built from the scanned file the first time DDL is
		// handled, before the load needs its columns.
		if (this.getTable() == null && this.getScanLoadFile() != null) {
			this.setTable(createScriptLoadTableFromLoadFile());
		}
		scriptWrite(ddl + ";");
	}

	/**
	 * Write the insert script for the data
	 */

	@Override
	protected void doLoad() {
		this.getLogger().log(Level.INFO, "load start");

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

			// get table columns representing columns in data file and not omitted
			Column[] loadCols = getLoadColumns((String[])row);

			// delete or truncate target table if requested.
			String sql = "";
			if (this.getLoadParms().getDeleteRows() != LoadParmsAPI.DELETE_ROWS.FALSE) {
				if (this.getLoadParms().getDeleteRows() == LoadParmsAPI.DELETE_ROWS.TRUE) {
					sql = loadSql.getDeleteStatement();
				} else {
					sql = loadSql.getTruncateStatement();
				}
				scriptWrite(sql + ";");
			}

			// load any remaining rows in data file
			while (this.checkCanProceed() && this.getReader().hasMoreRows() && !this.importLimitReached()) {

				try {
					row = this.getReader().readline();
				} catch (DataFormatException e) {
					// On a format error the row is reported and counted in error, and no insert is
					// written for it.
					this.getLogger().log(Level.WARNING, e.getMessage());
					this.addRowsProcessed();
					this.addRowsError();
					this.setExitCodeHighest(ExitCode.EXIT_WARNING);
					row = null;
				}
				if (row != null) {
					this.addRowsProcessed();
					scriptWrite(loadSql.getInsertStatement(loadCols, row, LoadSql.INSERT_FORMAT.SCRIPT));
				}
			}
			// COMMIT is left out after a cancel or failure, so a partial script does not commit.
			if (this.checkCanProceed() && this.getLoadParms().doCommit() != LoadParmsAPI.DO_COMMIT.NONE) {
				scriptWrite("COMMIT;");
			}
		} catch (DataLoadException e) {
			if ((e.getMessage() != null && !e.getMessage().isEmpty())) {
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
	 * Get columns to be loaded from the table metadata based on the actual source data. Fails if a column that is omitted or not present in the source data is not nullable and not an identity column
	 * @param row that represents the data
	 * @return array of columns that will be loaded
	 */
	private Column[] getLoadColumns(String[] row) throws DataLoadException {
		ArrayList<String> uniqueIds = new ArrayList<String>();

		// set sourceColID to -1 as a marker to check if the column is present in the data file
		for (Column col : this.getTable().getColumns()) {
			// Resetting here matters because the same Column objects can keep source positions
			// from an earlier use.
			col.setSourceColID(-1);
		}
		for (int i = 0; i < row.length; i++) {
			Column column;
			if (!this.getReaderParms().isHeader()) {
				column = this.getTable().getColumnByIndex(i);
			} else {
				String name = getCleanName(getColumnName(row[i]), uniqueIds);
				column = this.getTable().getColumnByName(ColumnIdentifier.of(name).effectiveDatabaseName());
			}
			if (column == null) {
				if (this.getLoadParms().isUnknownColumnsFail()) {
					throw new DataLoadException(translate("UNKNOWN_COL", new Object[] { row[i] }), ExitCode.EXIT_SEVERE);
				} else {
					// exclude unknown columns
				}
			} else {
				// set column sourceColID to get position of col in column data
				column.setSourceColID(i);
				// initialize the column format
				initializeLoadColumnFormat(column);
			}
		}

		ArrayList<Column> loadColumns = new ArrayList<Column>();
		for (Column col : this.getTable().getColumns()) {
			if (col.getSourceColID() != -1 && loadColumn(col.getName())) {
				loadColumns.add(col);
			} else {

				// Ensure any excluded or missing columns are nullable or identity cols
				// (which could be null cols)
				if (!col.isNullable() && !col.isIdentity()) {
					throw new DataLoadException(translate("OMITTED_COLS"), ExitCode.EXIT_SEVERE);
				}
			}
		}
		return loadColumns.toArray(new Column[0]);
	}

	/**
	 * Create a table object from the load file when user provided no table info
	 * @return the table built from the scanned load file
	 */
	private Table createScriptLoadTableFromLoadFile() {
		Table table = new Table();
		table.setTablename(this.getTableName());
		for (LoadField field : this.getScanLoadFile().getFields()) {
			Column column = copyColumnForScriptLoad(field.getColumn());
			table.addColumn(column);
		}
		return table;
	}

	/**
	 * Create a copy of the column in the scan file.
	 * The name is set to its effective database name.
	 * @param source
	 * @return copied column
	 */
	private Column copyColumnForScriptLoad(Column source) {
		Column column = new Column();
		// sourceColID and the name are set after refreshData so that the copied values cannot
		// overwrite them.
		column.refreshData(source);
		column.setSourceColID(source.getSourceColID());
		column.setName(ColumnIdentifier.of(source.getName()).effectiveDatabaseName());
		return column;
	}

}
