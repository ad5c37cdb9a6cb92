/*
 * Applies DBMS_METADATA session transform parameters to a connection as soon as an instance is
 * built, so later DDL extraction on that session follows the current DDL format. The constructor
 * stores the connection and calls setup. Setup fills a bind map from the mode string and the
 * shared DDLFormat, picks one of two PL/SQL blocks and runs it through DBUtil. A failed block is
 * logged rather than thrown.
 */
package oracle.dbtools.common.ddl.oracle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.config.ICommonConfig;
import oracle.dbtools.common.ddl.DDLFormat;
import oracle.dbtools.common.ddl.DDLFormatConfig;
import oracle.dbtools.common.ddl.DDLGenerator;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.util.Logger;

/**
 * Sets the DBMS_METADATA session transform parameters on a connection
 * according to the current DDL format.
 */
public class OracleMetaSetup {
	/**
	 * Connection the block runs on; the constructor sets it before setup reads it.
	 */
	Connection _conn = null;


	/**
	 * Used for modes other than COPY, SCRIPT and DEP. It is the only block that binds :ALTER, and
	 * setup fills that bind only for modes starting with "DDL ".
	 */
	private static final String META_SETUP = "begin " +
	"  DBMS_METADATA.SET_TRANSFORM_PARAM(dbms_metadata.SESSION_TRANSFORM , 'SEGMENT_ATTRIBUTES', :SEGMENTS); " +
	"  DBMS_METADATA.SET_TRANSFORM_PARAM(dbms_metadata.SESSION_TRANSFORM, 'PARTITIONING' , :PARTITIONING); " +
	"  DBMS_METADATA.SET_TRANSFORM_PARAM(dbms_metadata.SESSION_TRANSFORM, 'TABLESPACE' , :TABLESPACE); " +
	"  dbms_metadata.set_transform_param(dbms_metadata.SESSION_TRANSFORM,'SQLTERMINATOR' , :TERMINATOR); " +
	" dbms_metadata.set_transform_param(dbms_metadata.SESSION_TRANSFORM,'PRETTY' , :PRETTY); " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM , 'SIZE_BYTE_KEYWORD', :BYTE); " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM, 'FORCE' , :FORCE); " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM , 'CONSTRAINTS_AS_ALTER', :ALTER); " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM, 'EMIT_SCHEMA' , :SHOWSCHEMA); " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM, 'CONSTRAINTS' , :CONSTRAINT);  " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM, 'REF_CONSTRAINTS' , :REF_CONSTRAINT); " +
	"end;"
	;
	
	/**
	 * Used for COPY, SCRIPT and DEP. CONSTRAINTS_AS_ALTER is fixed to false here, so this block
	 * needs no ALTER bind.
	 */
	private static final String META_SETUP_SCRIPT = " begin " +
	"  DBMS_METADATA.SET_TRANSFORM_PARAM(dbms_metadata.SESSION_TRANSFORM , 'SEGMENT_ATTRIBUTES', :SEGMENTS); " +
	"  DBMS_METADATA.SET_TRANSFORM_PARAM(dbms_metadata.SESSION_TRANSFORM, 'PARTITIONING' , :PARTITIONING); " +
	"  DBMS_METADATA.SET_TRANSFORM_PARAM(dbms_metadata.SESSION_TRANSFORM, 'TABLESPACE' , :TABLESPACE); " +
	"  dbms_metadata.set_transform_param(dbms_metadata.SESSION_TRANSFORM, 'SQLTERMINATOR' , :TERMINATOR); " +
	" dbms_metadata.set_transform_param(dbms_metadata.SESSION_TRANSFORM, 'PRETTY' , :PRETTY); " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM , 'SIZE_BYTE_KEYWORD',  :BYTE); " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM, 'FORCE' , :FORCE); " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM, 'EMIT_SCHEMA' , :SHOWSCHEMA); " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM, 'CONSTRAINTS' , :CONSTRAINT);  " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM, 'REF_CONSTRAINTS' , :REF_CONSTRAINT);  " +
	" DBMS_METADATA.SET_TRANSFORM_PARAM( dbms_metadata.SESSION_TRANSFORM , 'CONSTRAINTS_AS_ALTER', false); " +
	" end;"
	;
	
	static {
		// Runs once when the class loads, before any instance reads the DDL format.
		DDLFormatConfig.DefaultInitializer.init();
	}

	public OracleMetaSetup(Connection conn, String type) {
		_conn = conn;
		// Setup runs inside the constructor, so building the object is what applies the
		// transforms.
		setup(type);
	}
	
	/**
	 * Only replaces the stored connection; the transforms are not reapplied to the new one.
	 */
	public void setConnection(Connection conn) {
		_conn = conn;
	}

	private void setup(String type) {
		Map<String, Object> binds = new HashMap<String, Object>();
		DDLFormat format = DDLGenerator.getInstance().getFormating();
		// With no formatting configured, a default DDLFormat is used so the getters below still
		// supply values.
		if (format == null) {
			format = new DDLFormat();
		}
		// Mode strings are compared exactly, and a null mode throws here. SCRIPT and COPY turn
		// CONSTRAINTS and REF_CONSTRAINTS off. Modes starting with "DDL " turn both on and take
		// the alter flag from the DDL_ALTER config key.
		if (type.equals("SCRIPT")) {
			binds.put("CONSTRAINT", false);
			binds.put("REF_CONSTRAINT", false);
		} else if (type.equals("COPY")) {
			binds.put("CONSTRAINT", false);
			binds.put("REF_CONSTRAINT", false);
		} else if (type.startsWith("DDL ")) {
			binds.put("CONSTRAINT", true);
			binds.put("REF_CONSTRAINT", true);
			binds.put("ALTER",ICommonConfig.Storage.getInstance().getBoolean("DDL_ALTER"));
		}
		binds.put("SHOWSCHEMA", format.getSchema());
		binds.put("SEGMENTS", format.getSegments() );
		binds.put("PARTITIONING", format.getPartitioning() );
		binds.put("TABLESPACE", format.getTablespace() );
		binds.put("TERMINATOR", format.getTerminator() );
		binds.put("PRETTY", format.getPretty() );
		binds.put("BYTE", format.getByte() );
		binds.put("FORCE", format.getForce() );


		DBUtil dbUtil = DBUtil.getInstance(_conn);
		// Errors are recorded instead of raised, so the boolean result of execute is checked
		// below.
		dbUtil.setRaiseError(false);
		String stmt = (type.equals("COPY")
				|| type.equals("SCRIPT") 
				|| type.equals("DEP")) ? META_SETUP_SCRIPT
				: META_SETUP;
		// On failure the error is logged only when DBUtil kept an exception, and setup returns
		// normally either way.
		if (!dbUtil.execute(stmt, binds)) {
			SQLException ex = dbUtil.getLastException();
			if (ex != null) {
				Logger.severe(OracleMetaSetup.class,"Error loading DDL",ex );
			}
		}
	}


}
