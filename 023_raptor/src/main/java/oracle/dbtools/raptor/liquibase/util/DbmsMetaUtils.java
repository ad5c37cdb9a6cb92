/*
 * Fetches and compares database object metadata over JDBC, through named queries from QueryUtils
 * and through dbms_metadata calls built as SQL text. The alter-DDL methods first normalize
 * sequence start values in both documents, then bind them as CLOBs, and return the CLOB in the
 * last row as a string, or null. getDdlFromDb first pushes the DDL settings held in the LbUtils
 * script runner context onto the session, and only then asks dbms_metadata for the DDL, so those
 * settings shape the output. isSxmlType tells whether a type name is one of the SXML object types
 * listed in the enum.
 */
package oracle.dbtools.raptor.liquibase.util;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.ddl.DdlNamespace;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions;
import oracle.dbtools.util.Logger;
import oracle.jdbc.OraclePreparedStatement;

public class DbmsMetaUtils {
	/**
	 * Closes the second quoted argument and the function call, so a query built as "...get_ddl(
	 * 'TABLE', 'EMP" + FROM_DUAL ends in "'EMP') from dual".
	 */
	public static final String FROM_DUAL =    "') from dual";
	public static final String SEPERATOR =    "##################################################################################";
	/**
	 * Matches a START_WITH element holding digits with optional whitespace, such as "<START_WITH>
	 * 42 </START_WITH>".
	 */
	public static final String START_WITH_0_9_START_WITH = "<START_WITH>\\s*\\d+\\s*</START_WITH>";
	public static final String START_WITH_1_START_WITH = "<START_WITH>1</START_WITH>";
	
	/**
	 * The debug flag comes from the DEBUG option of the current Liquibase command.
	 */
	public static String getAlterDdl(Connection conn, String source, String dest, String type) throws SQLException {
		return getAlterDdl(conn, source, dest, type, LbUtils.getCommand().isFlagSet(LBOptions.Options.DEBUG));
	}

	/**
	 * Binds 13 parameters: the two normalized documents, then type, name, schema and collation in
	 * upper case, so none of these may be null. Each boolean is bound inverted, true as 0 and
	 * false as 1.
	 */
	public static String getAlterDdlWithTransform(Connection conn, String source, String dest, String type, String oname,
			boolean cons, boolean consasalter,
			boolean refcons, boolean storage,
			boolean segs, boolean tblspc, boolean emit,
			String schema, String coll) throws SQLException{
		String s = source;
		String d = dest;
		ResultSet rs = null;
		String query = QueryUtils.getXMLQueries().getQuery("alterDdlwithTransforms", conn).getSql();
		
		// Both documents get the same START_WITH value, so a difference only in a sequence start
		// value yields no alter statement.
		d = normalizeStartWithValue(dest, type);
		s = normalizeStartWithValue(source, type);
		
		try (OraclePreparedStatement pstatement = (OraclePreparedStatement) conn.prepareStatement(query)) {
			
						pstatement.setStringForClob(1, s);
						pstatement.setStringForClob(2, d);
						pstatement.setString(3, type.toUpperCase());
						pstatement.setString(4, oname.toUpperCase());
						pstatement.setInt(5, cons? 0:1);
						pstatement.setInt(6, consasalter?0:1);
						pstatement.setInt(7, refcons?0:1);
						pstatement.setInt(8, storage?0:1);
						pstatement.setInt(9, segs?0:1);
						pstatement.setInt(10, tblspc?0:1);
						pstatement.setInt(11, emit?0:1);
						pstatement.setString(12, schema.toUpperCase());
						pstatement.setString(13, coll.toUpperCase());
			rs = pstatement.executeQuery();
			return getStringFromRs(rs);
		} finally {
			if ((rs != null && !rs.isClosed())) {
				rs.close();
			}
		}
	}

	/**
	 * Reads every row and keeps the first-column CLOB of the last row. A null result set, no rows
	 * or a zero-length CLOB all give null. getSubString is 1-based, and the int cast caps the text
	 * at Integer.MAX_VALUE characters.
	 */
	private static String getStringFromRs(ResultSet rs) throws SQLException {
		String ddl;
		Clob holder = null;
		while (null != rs && rs.next()) {
			//grab the last one
			holder = rs.getClob(1);
		}
		if (null == holder || 0 == holder.length()) {
			ddl = null;
		} else {
			ddl = holder.getSubString(1, (int) holder.length());
		}
		return ddl;
	}

	/**
	 * Same comparison as the transform variant, but with three binds and no upper-casing of the
	 * type.
	 */
	public static String getAlterDdl(Connection conn, String source, String dest, String type, boolean debug) throws SQLException {
		String s = source;
		String d = dest;
		String query = QueryUtils.getXMLQueries().getQuery("alterDdl", conn).getSql();
		Clob v_return = null;
		ResultSet rs = null;
		s = normalizeStartWithValue(source, type);
		d = normalizeStartWithValue(dest,type);
		try (OraclePreparedStatement pstatement = (OraclePreparedStatement) conn.prepareStatement(query)) {
			// Logs both normalized documents, each between separator lines, so they can be
			// compared by eye.
			if (debug) {
				Logger.info(DbmsMetaUtils.class, SEPERATOR);
				Logger.info(DbmsMetaUtils.class, "doc 1 - source");
				Logger.info(DbmsMetaUtils.class, s);
				Logger.info(DbmsMetaUtils.class, SEPERATOR);
				Logger.info(DbmsMetaUtils.class, "doc 2 - dest");
				Logger.info(DbmsMetaUtils.class, d);
				Logger.info(DbmsMetaUtils.class, SEPERATOR);
			}
			pstatement.setStringForClob(1, s);
			pstatement.setStringForClob(2, d);
			pstatement.setString(3, type);
			// A failure here is thrown to the caller, so callers can tell a failed comparison
			// from identical objects.
			rs = pstatement.executeQuery();
			
			while(null != rs && rs.next()) {
		      	// the leaking while loop ensures we get the last one if there were multiples
					v_return = rs.getClob(1);
			}
			// An empty CLOB is treated the same as no rows, so an empty comparison result always
			// comes back as null.
			long v_return_len = (null != v_return) ? v_return.length() : 0;
			if (0 < v_return_len) {
				return v_return.getSubString(1, (int) v_return.length());
			}else {
				return null;
			}
		} finally {
			if ((rs != null && !rs.isClosed())) {
				rs.close();
			}
		}
	}
	
	/**
	 * The action, matched without regard to case, picks the SXML or the XML conversion query. Any
	 * other action returns null before any parameters are read or any statement is prepared.
	 */
	public static String getDdlFromXmlorSxml(Connection conn, String xml, String oType, String action) throws SQLException{
		String query = "";
		if (action.equalsIgnoreCase("sxml")) {
			query = QueryUtils.getXMLQueries().getQuery("sxmlToDdlConvertFunction", conn).getSql();

		} else if (action.equalsIgnoreCase("xml")) {
			query = QueryUtils.getXMLQueries().getQuery("xmlToDdlConvertFunction", conn).getSql();

		} else {
			return null;
		}
		ResultSet rs = null;
		HashMap<String, Object> parms = getDDLParms(conn, LbUtils.getContext());
		try (OraclePreparedStatement pstatement = (OraclePreparedStatement) conn.prepareStatement(query)) {
			pstatement.setStringForClob(1, xml.trim());
			pstatement.setString(2, oType);
			// Each setting is bound as 0 only when it is exactly "ON"; "OFF", any other value or a
			// missing key all bind 1.
			pstatement.setInt(3, "ON".equals(parms.get("CONSTRAINTS")) ? 0 : 1);
			pstatement.setInt(4, "ON".equals(parms.get("REF_CONSTRAINTS")) ? 0 : 1);
			pstatement.setInt(5, "ON".equals(parms.get("OID")) ? 0 : 1);
			pstatement.setInt(6, "ON".equals(parms.get("STORAGE")) ? 0 : 1);
			pstatement.setInt(7, "ON".equals(parms.get("SEGMENT_ATTRIBUTES")) ? 0 : 1);
			pstatement.setInt(8, "ON".equals(parms.get("TABLESPACE")) ? 0 : 1);
			pstatement.setInt(9, "ON".equals(parms.get("PARTITIONING")) ? 0 : 1);
			String Collation = (String) parms.get("COLLATION_CLAUSE");
			// A missing collation setting is sent as "NEVER".
			pstatement.setString(10, null == Collation ? "NEVER" : Collation);
			pstatement.setString(11, conn.getSchema());
			// The failure is logged here and then rethrown, so the caller still sees it.
			try {
				rs = pstatement.executeQuery();
			} catch (SQLException e) {
				Logger.warn(DbmsMetaUtils.class, e);
				throw e;
			}
			return getStringFromRs(rs);
		} finally {
			if ((rs != null && !rs.isClosed())) {
				rs.close();
			}
		}
	}
	
	/**
	 * Returns the DDL settings held by the given script runner context.
	 */
	private static HashMap<String, Object> getDDLParms(Connection conn, ScriptRunnerContext ctx) {
		return DdlNamespace.getDDLParameters(ctx);
	}

	/**
	 * Null or empty metadata, and any type other than TABLE or SEQUENCE, come back unchanged. For
	 * a TABLE, "<START_WITH>1000</START_WITH>" becomes "<START_WITH>1</START_WITH>".
	 */
	static String normalizeStartWithValue(String metadata, String type) {
	    if (metadata == null || metadata.isEmpty()) {
	        return metadata;
	    }

	    if (!("TABLE".equalsIgnoreCase(type)
	            || "SEQUENCE".equalsIgnoreCase(type))) {
	        // Only normalize for TABLE or SEQUENCE
	        return metadata;
	    }

	    // Replace any <START_WITH>number</START_WITH> with <START_WITH>1</START_WITH>
	    return metadata.replaceAll(START_WITH_0_9_START_WITH, START_WITH_1_START_WITH);
	}


	/**
	 * SCRIPT has no metadata, so it returns null without a query. The name keeps its case, but its
	 * quotes are doubled, so O'BRIEN is sent as 'O''BRIEN'.
	 */
	public static String getSxmlFromDb(Connection conn, String otype, String oname) throws SQLException {
		if("SCRIPT".equalsIgnoreCase(otype)) {
			return null;
		}
		return executeSql("select dbms_metadata.get_sxml( '"+ quoteLiteral(otype.toUpperCase()) + "', '"+ quoteLiteral(oname) + FROM_DUAL, conn);
	}

	// doubles single quotes so the value stays inside a SQL string literal
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query returns no
	 * rows.
	 */
	public static String executeSql(String sql, Connection conn) throws SQLException {
		ResultSet rs = null;
		try (PreparedStatement pstatement = conn.prepareStatement(sql)) {
			rs = pstatement.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} finally {
			if ((rs != null && !rs.isClosed())) {
				rs.close();
			}
		}
		return null;
	}

	/**
	 * Any SQLException is logged and turned into null, so null can mean a SCRIPT type, no row or a
	 * failed query.
	 */
	public static String getDdlFromDb(Connection conn, String otype, String oname) {
		try {
			String oType = otype.toUpperCase();
			if("SCRIPT".equalsIgnoreCase(oType)) {
				return null;
			}
			//apply the DDL settings from the context.
			setDdlParms(conn);
			if("COMMENT".equalsIgnoreCase(oType)) {
				// COMMENT is fetched as dependent DDL and JOB as PROCOBJ, since both are looked up
				// by the given name.
				return executeSql("select dbms_metadata.get_dependent_ddl( 'COMMENT', '"+ quoteLiteral(oname) + FROM_DUAL, conn);
			} else if("JOB".equalsIgnoreCase(oType)) {
				return executeSql("select dbms_metadata.get_ddl( 'PROCOBJ', '"+ quoteLiteral(oname) + FROM_DUAL, conn);			
			} else {
				String sql = executeSql("select dbms_metadata.get_ddl( '"+ quoteLiteral(oType) + "', '"+ quoteLiteral(oname) + FROM_DUAL, conn);
				// Remove FLASHBACK ARCHIVE clause
				if(sql!=null && sql.contains("FLASHBACK ARCHIVE")) {
					// Multiline and case-insensitive: it removes each whole line that starts with
					// ALTER TABLE and contains FLASHBACK ARCHIVE, together with its line ending.
					// Without DOTALL, .* never crosses a line break.
					sql = sql.replaceAll("(?im)^\\s*ALTER TABLE.*FLASHBACK ARCHIVE.*(?:\\r?\\n)?", "");
				}
				return sql;
			}
		} catch (SQLException e) {
			Logger.warn(DbmsMetaUtils.class, e);
		}				
		return null;
	}
	
	/**
	 * Pushes each context setting to the session, then forces INSERT to OFF. Values are cast to
	 * String, and because the try wraps the whole loop, the first failure is logged and stops the
	 * remaining settings.
	 */
	private static void setDdlParms(Connection conn) {
		try {
			ScriptRunnerContext ctx = LbUtils.getContext();
			HashMap<String, Object> parms = getDDLParms(conn, ctx);
		    final Iterator<Map.Entry<String, Object>> iter = parms.entrySet().iterator();
		    while (iter.hasNext()) {
		        final Map.Entry<String, Object> entry = iter.next();
		        DdlNamespace.setDDLParameter(ctx, conn, entry.getKey(), (String)entry.getValue());
		    }
			DdlNamespace.setDDLParameter(ctx, conn, "INSERT", "OFF");
		} catch (Exception e) {
			Logger.warn(DbmsMetaUtils.class, e);
		} 
	}

	/**
	 * Matches on trigger name alone, so if several schemas own a trigger with that name, the first
	 * returned row's status is used.
	 */
	public static String getTriggerStatus(Connection conn, String oname) throws SQLException {
		return executeSql("select status from dba_triggers where "+ "trigger_name = '" + quoteLiteral(oname) + "'", conn);
	}
	
	/**
	 * The names here are the only type names isSxmlType accepts.
	 */
	private enum SXML_OBJECT_TYPES {
	    AQ_QUEUE, 
	    AQ_QUEUE_TABLE, 
	    AQ_TRANSFORM, 
	    ASSOCIATION,
	    AUDIT, 
	    AUDIT_OBJ, 
	    CLUSTER, 
	    CONTEXT, 
	    DEFAULT_ROLE, 
	    DATABASE_EXPORT, 
	    FGA_POLICY, 
	    DIMENSION,
	    INDEX,
	    LIBRARY,
	    INDEXTYPE,
	    MATERIALIZED_VIEW,
	    MATERIALIZED_VIEW_LOG,
	    OPERATOR,
	    PROFILE,
	    PROXY,
	    REFRESH_GROUP,
	    RESOURCE_COST,
	    RLS_CONTEXT,
	    RLS_GROUP,
	    RLS_POLICY,
	    RMGR_CONSUMER_GROUP,
	    RMGR_INTITIAL_CONSUMER_GROUP,
	    RMGR_PLAN,
	    RMGR_PLAN_DIRECTIVE,
	    ROLE,
	    ROLLBACK_SEGMENT,
	    SEQUENCE,
	    TABLE,
	    TABLESPACE,
	    TRUSTED_DB_LINK,
	    TYPE,
	    USER,
	    VIEW,
	    XMLSCHEMA,
	    XS_ACL,
	    XS_ACL_PARAM,
	    XS_DATA_SECURITY,
	    XS_NAMESPACE,
	    XS_ROLE,
	    XS_ROLESET,
	    XS_ROLE_GRANT,
	    XS_SECURITY_CLASS,
	    XS_USER;
	};
	   
	
	/**
	 * Upper-cases and trims the name before lookup, so " table " is true and "PACKAGE" is false.
	 * Any exception, including one from a null name, gives false.
	 */
	public static boolean isSxmlType(String name) {
		try {
			SXML_OBJECT_TYPES.valueOf(name.toUpperCase().trim());
			return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
    
}
