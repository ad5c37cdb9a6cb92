/*
 * Builds table-data exports. generate queues one TABLES_DML work item for each table that passes
 * the export filters. tableData renders the rows of a given query as one multi-row INSERT
 * statement. orderByIndexColumns picks a unique index's columns to build an ORDER BY clause.
 * isDmlType recognises the file names used for data scripts.
 */
package oracle.dbtools.extension.project.commands.export;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.raptor.format.InsertFormatter;
import oracle.dbtools.raptor.format.ResultSetFormatterWrapper;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.util.SpinningWheel;
import oracle.jdbc.OracleResultSet;

public class DML {

	Export export;
	ScriptRunnerContext ctx;

	public DML(Export export) {
		this.export = export;
		this.ctx = export.ctx;
	}

	public void generate() throws Exception {

		ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");

		String query = "select * from (select  OWNER,\n" + "TABLE_NAME,\n" + " 'TABLES_DML' EXPORT_TYPE \n"
				+ "from all_tables ) all_tables \n";

		query = Filters.apply(query, export.filters);
		query = export.dictViews.translate(query);

		long t1 = System.currentTimeMillis();
		SpinningWheel.start(ctx.getOutputStream());
		// Nothing is queued in list-only mode or when TABLES_DML is not an applicable type.
		if (!export.listOnly && export.isApplicable("TABLES_DML")) {
			GeneralMessages.debugMessage("/* Query TABLES_DML: */\n" + query);
			int cnt = 0;
			try (Statement stmt = export.conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
				GeneralMessages.debugMessage("Elapsed = " + ((System.currentTimeMillis() - t1) / 1000 + "s"));
				while (rs.next()) {
					if (sqlcl != null && sqlcl.getInterrupted()) {
						export.cancelExport();
					}
					Report.noVerboseDebugSpinningWheel(export.ctx);
					String owner = rs.getString("owner");
					String name = rs.getString("TABLE_NAME");
					export.workQueue.add(new DbObj(owner, name, "TABLES_DML"));
				}
			}
		}

	}
	

	public static String tableData(String  tableName, Connection conn, String sql) throws Exception {
		GeneralMessages.debugMessage("/* Query individual table: */\n" + sql + "\n");
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			// The script begins with a comment that echoes the SQL, followed by the column list
			// taken from the result metadata.
			StringBuilder insertAll = new StringBuilder("/* "+sql+" */\n"+"\n");
			insertAll.append("INSERT INTO ").append(tableName).append(" (");
			for (int i = 1; i <= columnCount; i++)
				insertAll.append(metaData.getColumnName(i)).append((i < columnCount) ? ", " : "");
			insertAll.append(")\n").append(" VALUES ").append("\n");

			// The formatter's written text is appended straight into insertAll.
			InsertFormatter insf = new InsertFormatter(){

				@Override
				protected void write(String s) throws IOException {
					insertAll.append(s); 
					
				}};
			ResultSetFormatterWrapper rsfw=new ResultSetFormatterWrapper(rs,10000);
			insf.setDataProvider(rsfw);
			int cnt = 0;
			while (rs.next()) {
				insertAll.append("(");
				for (int i = 1; i <= columnCount; i++) {
					
					String type = metaData.getColumnTypeName(i);
					Object value = null;
					try {
						// The Oracle-specific value is tried first; rs.getObject is the fallback
						// if that call throws.
						value = ((OracleResultSet)rs).getOracleObject(i);
					} catch (SQLException sqlEx) {
						/* try default object */
						value = rs.getObject(i);
						
					}finally {

						// Non-LOB values are formatted by the formatter. A non-null LOB is written
						// as its type name in quotes, such as '(CLOB)', a null LOB as null, and a
						// comma goes before every column after the first.
						if (!type.contains("LOB")) {
							value = DataTypesUtil.stringValue(value, conn);
							insf.printColumn( value, i-1, i-1);
							insertAll.append(insf.getString());
						} else {
							// mark the BLOB and CLOB values as unloaded
							if (value != null) {
								value = "'(" + type + ")'";
							}
							insertAll.append(((1 < i) ? "," : "") + value);
						}
					}
				}
				insertAll.append("),").append("\n");
				cnt++;
			}
			// Each row ends with "),\n", so length - 2 is the last comma. For example, "(1,2),\n"
			// becomes "(1,2)\n;".
			insertAll.deleteCharAt(insertAll.length() - 2);
			insertAll.append(";");
			String ret = insertAll.toString();
			// When there are no rows, the whole header is discarded and an empty string is
			// returned.
			if (cnt == 0) {
				ret = "";
			}
			return ret;
		} 
	}
	
	/**
	 * Columns come grouped by unique index, in index name and position order. When a new index
	 * starts and the current list contains "_ID", the loop stops and keeps that list; otherwise
	 * the last index's columns remain. For example, with index A (EMP_ID) and index B (NAME), the
	 * result is "order by EMP_ID". With no unique index, the result is "".
	 */
	public static String orderByIndexColumns(String owner, String table, Connection conn, Export export) throws Exception {
		ScriptExecutor sqlcl = (ScriptExecutor) export.ctx.getProperty("runner");
		String ret = "";
		String lastIndex = null;

		String query = "select ai.index_name, column_name\n" + "  from all_ind_columns aic,\n"
				+ "       all_indexes ai\n" + " where aic.table_name = ?\n"
				+ "   and aic.table_owner = ?\n"
				+ "   and aic.index_name = ai.index_name\n"
				+ "   and aic.table_name = ai.table_name\n"
				+ "   and aic.table_owner = ai.table_owner\n"
				+ "   and ai.uniqueness = 'UNIQUE'\n"
				+ " order by ai.index_name,\n"
				+ "          column_position";

		query = export.dictViews.translate(query);

		long t1 = System.currentTimeMillis();
		SpinningWheel.start(export.ctx.getOutputStream());
		GeneralMessages.debugMessage("/* Query index columns: */\n" + query + "\n");
		int cnt = 0;
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			// Table name binds the first placeholder and owner the second, matching the order in
			// the query text.
			stmt.setString(1, table);
			stmt.setString(2, owner);
			try (ResultSet rs = stmt.executeQuery()) {
				GeneralMessages.debugMessage("Elapsed = " + ((System.currentTimeMillis() - t1) / 1000 + "s"));
				while (rs.next()) {
					if (sqlcl != null && sqlcl.getInterrupted()) {
						export.cancelExport();
					}
					Report.noVerboseDebugSpinningWheel(export.ctx);

					String indexName = rs.getString("index_name");
					if (!indexName.equals(lastIndex)) {
						if (ret.contains("_ID")) {
							break;
						}
						ret = "";
						lastIndex = indexName;
					} else {
						ret += ",";
					}
					ret += rs.getString("column_name");
				}
			}
		} 
		if (0 < ret.trim().length()) {
			ret = "order by " + ret;
		}
		return ret;
	}
	

	/**
	 * Data scripts are recognised only by the ".dml.sql" ending, which is case-sensitive.
	 */
	public static boolean isDmlType(String filename) {
		return filename.endsWith(".dml.sql");
	}

}
