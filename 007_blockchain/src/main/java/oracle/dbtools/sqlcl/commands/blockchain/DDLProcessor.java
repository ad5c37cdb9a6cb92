/*
 * Prints a description of an immutable or blockchain table. The table kind comes from the first
 * word of the command text, and the table name comes from an option or from a bind variable named
 * with a leading colon. The table is checked to be of that kind, and up to three queries from
 * DDL.xml are filled with the table and schema names. The output is a column listing, retention
 * and hashing attributes, and, on major version 23 or later, row-version details.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.dbtools.common.utils.StringUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class DDLProcessor {
	/**
	 * Raises a BICException if the named table is not of the requested kind, if a bind variable is
	 * missing or empty, or if any query fails.
	 */
	public static void descTable(BICModel model, ParsedCommand parsedCommand) throws BICException {
		String query1 = BICStubs.getQuery("DESC", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/DDL.xml");
		String query2 = null;
		String query3 = null;
		
		Boolean isIT = Boolean.FALSE;
		
		String optVal = null;
		String tableName = null;

		// Full kind names or the abbreviations im and bl are accepted. Any other first word leaves
		// type, tableNameID and query2 null.
		String[] queryType = model.getCommand().getSql().toUpperCase().split(" ");
		String type = null;

		
		Id tableNameID = null;
		if (queryType[0].equalsIgnoreCase("Immutable_table") || queryType[0].equalsIgnoreCase("im")) {
			type = "IMMUTABLE";
			tableNameID = BICOptions.tableName_immutable_req.getId();
			query2 = BICStubs.getQuery("DESC_SELECT_IT", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/DDL.xml");
			isIT = Boolean.TRUE;
		} else if (queryType[0].equalsIgnoreCase("Blockchain_Table") || queryType[0].equalsIgnoreCase("bl")) {
			type = "BLOCKCHAIN";
			tableNameID = BICOptions.tableName_blockchain_req.getId();
			query2 = BICStubs.getQuery("DESC_SELECT_BT", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/DDL.xml");
		}

		// For an option such as ":T1", the name after the colon, uppercased to T1, is looked up
		// among the script variables.
		if (parsedCommand.getOptionValue(tableNameID) != null && parsedCommand.getOptionValue(tableNameID).toString().startsWith(":")) {
			try {
				optVal = model.getContext().getVarMap().get(parsedCommand.getOptionValue(tableNameID).toString().substring(1).toUpperCase()).getValue();
				if(optVal == null) {
					throw new BICException(String.format(
							Messages.getString("BICEXP.EMPTY_BIND_VARIABLE"),parsedCommand.getOptionValue(tableNameID).toString() ,BICOptions.tableName_blockchain_req.getName()));
				}
			}catch(NullPointerException e) {
				throw new BICException(String.format(
						Messages.getString("BICEXP.EMPTY_BIND_VARIABLE"), parsedCommand.getOptionValue(tableNameID).toString(), BICOptions.tableName_blockchain_req.getName()));
			}
		}
		
		// When validation fails, the block always throws. An unqualified name gets the current
		// schema as a prefix in the message, for example ORDERS in schema APP becomes APP.ORDERS.
		if (type!=null && !BICStubs.validateTable(model, parsedCommand, tableNameID, type, optVal)) {

			try {
				if (optVal == null) {
					tableName = (String) parsedCommand.getOptionValue(tableNameID);
				} else
					tableName = optVal;

				// A result of -1 means the name has no schema qualifier outside quotes.
				int dotIndex = BICStubs.findUnquotedPeriod(tableName);
				if (type.equals("IMMUTABLE")) {
					if (dotIndex == -1) {
						throw new BICException(String.format(Messages.getString("BICEXP.IT.ERROR"),
								model.getConnection().getSchema() + "." + tableName));
					} else {
						throw new BICException(String.format(Messages.getString("BICEXP.IT.ERROR"), tableName));
					}
				} else  {
					if(dotIndex == -1) {
							throw new BICException(String.format(Messages.getString("BICEXP.BT.ERROR"), model.getConnection().getSchema() + "." +tableName));
					} else {
						throw new BICException(String.format(Messages.getString("BICEXP.BT.ERROR"), tableName));
					}
				}
			} catch (SQLException e) {
				throw new BICException(String.format(e.getMessage()));
			}	

		}


		// Resolves the name again, because the block above only runs when validation fails.
		if (optVal == null) {
			tableName = (String) parsedCommand.getOptionValue(tableNameID);
		} else
			tableName = optVal;

		// Row-version details are queried only for major version 23 or later; otherwise query3
		// stays null.
		if(model.getDbMajorVersion() >= 23 ) {
			if(isIT) {
				query3 = BICStubs.getQuery("DESC_SELECT_IT_ROW_VER", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/DDL.xml");
			} else {
				query3 = BICStubs.getQuery("DESC_SELECT_BT_ROW_VER", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/DDL.xml");
			}
		}
		
		String table_name,schema_name;
		try {
			ArrayList<String> temp = BICStubs.modifyTableName(tableName);
			table_name = temp.get(0);
			// A qualified name yields the schema at index 1; otherwise the connection's current
			// schema is used.
			schema_name = (temp.size() > 1) ? temp.get(1) : model.getConnection().getSchema();
		} catch (SQLException e) {
			throw new BICException(String.format(e.getMessage()));
		}
		if(query1!=null) {
			// Each template takes the table name first and the schema name second, in
			// String.format order.
			query1 = String.format(query1,table_name,schema_name);
		}
		if(query2!=null) {
			query2 = String.format(query2,table_name,schema_name);
		}
		if(query3!=null) {
			query3 = String.format(query3,table_name,schema_name);
		}
		ResultSet response3 = null;
		ScriptRunnerContext ctx = model.getContext();
		
		// Only the first statement is scrollable, because only the column result is rewound.
		try (Statement stmt1 = model.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				Statement stmt2 = model.getConnection().createStatement();
				Statement stmt3 = model.getConnection().createStatement();) {

			ResultSet response1 = stmt1.executeQuery(query1);
			ResultSet response2 = stmt2.executeQuery(query2);
			String sep = "-";
			if(query3 != null) {
				response3 = stmt3.executeQuery(query3);
			}

			if(type!=null) {
				String heading = StringUtils.initCapSingle(type.toLowerCase()) + " table '" + tableName + "'";
				ctx.writeln(heading);
				ctx.writeln(sep.repeat(heading.length()));
				ctx.writeln(("\n"));
			}

			ResultSetMetaData rsmd = response1.getMetaData();
			int totalCols = rsmd.getColumnCount();
			int[] colSize = new int[totalCols];
			StringBuilder sb = new StringBuilder();
			boolean isEmpty = Boolean.TRUE;
			while (response1.next()) {
				// Widths follow the same rule as the certificate list: the larger of the label
				// length and the longest value, with null counted as the label length.
				colSize[0] = Integer.max(colSize[0], Integer.max((response1.getString("COLUMN_NAME") != null ? response1.getString("COLUMN_NAME").length() : rsmd.getColumnLabel(1).length()), rsmd.getColumnLabel(1).length()));
				colSize[1] = Integer.max(colSize[1], Integer.max((response1.getString("NULL?") != null ? response1.getString("NULL?").length() : rsmd.getColumnLabel(2).length()), rsmd.getColumnLabel(2).length()));
				colSize[2] = Integer.max(colSize[2], Integer.max((response1.getString("DATA_TYPE") != null ? response1.getString("DATA_TYPE").length() : rsmd.getColumnLabel(3).length()), rsmd.getColumnLabel(3).length()));
				isEmpty = Boolean.FALSE;
			}
			if (!isEmpty) {

				for (int i = 0; i < totalCols; i++) {
					sb.append(String.format("%-" + colSize[i] + "s\t", rsmd.getColumnLabel(i + 1)));
				}
				sb.append("\n");
				response1.beforeFirst();

				for (int i = 0; i < totalCols; i++) {
					sb.append(String.format(sep.repeat(colSize[i]) + "\t"));
				}
				sb.append("\n");
				// Rewinds before the data rows, because the width pass left the cursor after the
				// last row.
				response1.beforeFirst();
				while (response1.next()) {
					sb.append(String.format("%-" + colSize[0] + "s\t", response1.getString("COLUMN_NAME")));
					sb.append(String.format("%-" + colSize[1] + "s\t", response1.getString("NULL?")));
					sb.append(String.format("%-" + colSize[2] + "s\t", response1.getString("DATA_TYPE")));
					sb.append("\n");
				}

				ctx.writeln(sb.toString());
				
				// Hashing algorithm appears only for blockchain tables. Before version 23 the
				// table version is printed as V1 without being read from the query.
				while(response2.next()) {
					ctx.writeln("Other Attributes: ");
					ctx.writeln("------------------");
					ctx.writeln("ROW RETENTION (DAYS)              : " + response2.getString("row_retention"));
					ctx.writeln("ROW RETENTION LOCKED              : " + response2.getString("row_retention_locked"));
					ctx.writeln("TABLE INACTIVITY RETENTION (DAYS) : " + response2.getString("table_inactivity_retention"));
					if(!isIT) ctx.writeln("HASHING ALGORITHM                 : " + response2.getString("hash_algorithm"));
					if(model.getDbMajorVersion() >= 23) {
						ctx.writeln("TABLE VERSION                     : " + response2.getString("table_version"));
					} else {
						ctx.writeln("TABLE VERSION                     : V1");
					}
					
				}
				
				if(query3!= null) {
					
					// Key column names are printed only when USER_CHAIN is non-null, and each one
					// only when it has a value.
					while(response3.next()) {
						ctx.writeln("ROW_VERSION_NAME                  : "+response3.getString("ROW_VERSION_NAME"));
						if(!isIT) ctx.writeln("USER_CHAIN                        : "+response3.getString("USER_CHAIN"));
						if(response3.getString("USER_CHAIN") != null) {
							if(response3.getString("KEYCOL1_NAME") != null)
								ctx.writeln("  -> KEYCOL1_NAME                      : "+response3.getString("KEYCOL1_NAME"));
							if(response3.getString("KEYCOL2_NAME") != null)
								ctx.writeln("  -> KEYCOL2_NAME                      : "+response3.getString("KEYCOL2_NAME"));
							if(response3.getString("KEYCOL3_NAME") != null)
								ctx.writeln("  -> KEYCOL3_NAME                      : "+response3.getString("KEYCOL3_NAME"));
						}
						
					}
				}

			} else {
				// When there are no column rows, the attribute and row-version sections are
				// skipped as well.
				ctx.writeln(String.format(Messages.getString("DESCRIPTION.NOT_AVAILABLE")));
			}

		} catch (SQLException e) {
			throw new BICException(String.format(e.getMessage()));
		}
	}	

}
