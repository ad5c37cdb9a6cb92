/*
 * Base for export calls. It holds the item type and name that not-found errors report, and a
 * PL/SQL block template whose placeholders match the three key constants.
 */
package oracle.dbtools.extension.rest;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/**
 * Generic structure to create a call to ORDS to export an item.
 * The wrapper method places the relevant parameters in the query.
 *
 */
public  abstract class RestExportCall {
	
	private final ORDSItemType ordsItemType;
	
	/**
	 * Not final: setOrdsItemName can change the name after construction, which changes what a
	 * later not-found error reports.
	 */
	private String ordsItemName;
	
	public static final String PACKAGE_FUNCTION_KEY = ":PACKAGE_FUNCTION";
	public static final String ORDS_PACKAGE_KEY = ":ORDS_PACKAGE";
	public static final String PARAMETERS_KEY = ":PARAMETERS";

	/**
	 * The single ? receives the generated CLOB. executeExport reads parameter 1, so the statement
	 * a subclass builds must register its output there.
	 */
	private String PLSQL_CODE_BLOCK_CALL = "DECLARE l_clob CLOB := empty_clob; BEGIN l_clob := :ORDS_PACKAGE.:PACKAGE_FUNCTION(:PARAMETERS); ? := l_clob; END;";

	public RestExportCall(ORDSItemType type, String name) {
		this.ordsItemType = type;
		this.ordsItemName = name;
	}
	
	public abstract CallableStatement getCallableStatement(OracleConnection conn) throws SQLException;
	
	public ORDSItemType getOrdsItemType() {
		return this.ordsItemType;
	}
	
	public String getOrdsItemName() {
		return ordsItemName;
	}

	public void setOrdsItemName(String ordsItemName) {
		this.ordsItemName = ordsItemName;
	}
	
	public String getPLSQL_CODE_BLOCK_CALL() {
		return this.PLSQL_CODE_BLOCK_CALL;
	}
}
