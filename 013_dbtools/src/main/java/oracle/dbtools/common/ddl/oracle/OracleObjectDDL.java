/*
 * Base for Oracle object DDL generators. Each DDL entry point (getDDL, getCopyDDL, getScriptDDL,
 * getGrantsDDL) first fixes the line terminator through getTerm. It then builds an OracleMetaSetup
 * for its mode so DBMS_METADATA transforms are set on the object's connection. Finally it runs a
 * named query from an XML query file while holding the connection lock. Subclasses steer this by
 * overriding getQueryFile, getQueryKey, getDDLHeader and generateOldWay, the fallback used when
 * the query cannot run. The DDLFormat captured at construction sets the version bind and whether
 * quoted schema prefixes are stripped.
 */
package oracle.dbtools.common.ddl.oracle;

import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.config.IEnvironmentConfig;
import oracle.dbtools.common.ddl.DDLFormat;
import oracle.dbtools.common.ddl.DDLGenerator;
import oracle.dbtools.common.ddl.IObjectDDL;
import oracle.dbtools.common.utils.BasicDBObject;
import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.util.Logger;

public abstract class OracleObjectDDL implements IObjectDDL {
	// common types and queries
	protected static final String LIST_OBJECTS = "list_objects";
	protected static final String GRANT_SQL = "grant_sql";
	protected static final String SCRIPT_DDL = "script_ddl";
	/**
	 * A logical id; getQueryKey maps it to a real query id in the XML file.
	 */
	protected static final String DDL_KEY = "ddl_key";
	/**
	 * Writer and format are taken from the DDLGenerator singleton once, when the instance is
	 * created; these fields are not refreshed afterwards.
	 */
	public Writer _out = DDLGenerator.getInstance().getWriter();
	public DDLFormat _format = DDLGenerator.getInstance().getFormating();
	private String _filter;
	/**
	 * Null until getTerm loads it. doGetDDL and getGrantsDDL append _EOL directly, so getTerm must
	 * run first, which the DDL entry points do.
	 */
	protected String _EOL;

	/**
	 * Builds a MessageFormat pattern with a dashed line above and below "--  {0} for {1} {2}". For
	 * example, getHeader("TABLE", "EMP") yields "--  DDL for TABLE EMP" between the dash lines,
	 * each ending in the terminator.
	 */
	private String getHeaderFmt() {
		String eol = getTerm();
		StringBuilder sb = new StringBuilder();
		sb.append(eol
				+ "--------------------------------------------------------"
				+ eol);
		sb.append("--  {0} for {1} {2}" + eol);
		sb.append("--------------------------------------------------------"
				+ eol);
		return sb.toString();
	}

	protected final String getHeader(String type, String name) {
		return MessageFormat.format(getHeaderFmt(), "DDL", type, name);
	}

	/**
	 * Returns a header naming the given subtype (eg constraint) of the object.
	 * @param type
	 * @param name
	 * @param subtype
	 * @return the formatted header
	 */
	protected final String getSubHeader(String type, String name,  String subtype) {
		return MessageFormat.format(getHeaderFmt(), subtype, type, name);
	}	

	protected String getDDLHeader(BasicDBObject obj){
		return "";
	}

	/**
	 * By default the DDL path and the script path use the same query id; a subclass can override
	 * this to give each its own query.
	 */
	protected String getQueryKey(String key) {
		if (DDL_KEY.equals(key))
			return SCRIPT_DDL;
		else
			return key;
	}

	protected String getQueryFile() {
		return getDefaultQueryFile();
	}

	private String getDefaultQueryFile() {
		return "META-INF/ddl/oracle/ObjectSql.xml";
	}

	/*
	 * helper for looking at a nested sql xml.
	 */
	protected final String getQuery(Connection conn, String id) {
		// Looks in the subclass's query file first and, when the id is not found there, in the
		// shared default file.
		Query q = getQueryFromFile(conn, id, getQueryFile());
		if (q == null) {
			q = getQueryFromFile(conn, id, getDefaultQueryFile());
		}
		return q.getSql();
	}

	private Query getQueryFromFile(Connection conn, String id, String file) {
		QueryXMLSupport xml = QueryXMLSupport.getQueryXMLSupport(new MetaResource(
				getClass().getClassLoader(), file));
		return xml.getQuery(id, conn);
	}

	protected String doGetDDL(final BasicDBObject basicDBObject) {
		String sql = getQuery(basicDBObject.getConnection(), getQueryKey(DDL_KEY));
		StringBuilder sb = new StringBuilder();
		Map<String, String> binds = new HashMap<String, String>();
		binds.clear();
		binds.put("OWNER", basicDBObject.getSchemaName());
		binds.put("NAME", basicDBObject.getObjectName());
        ResultSet rset = null;
		Connection conn = basicDBObject.getConnection();
		// If the lock is not obtained, nothing is queried and the result is an empty string.
		if (LockManager.lock(conn)) {
			try {
				DBUtil dbUtil = DBUtil.getInstance(conn);
				dbUtil.setRaiseError(false);
				  rset = dbUtil.executeQuery(sql, binds);
				// A null result set means the query failed with errors suppressed, so the fallback
				// generator is used instead.
				if (rset != null) {
					while (rset.next()) {
						// Each row holds one piece of DDL text in its first column.
						sb.append(rset.getString(1) + _EOL);
					}
				} else {
					generateOldWay(basicDBObject,sb);
				}
			} catch (SQLException e) {
				// fall back to the old generation path
				sb = new StringBuilder();
				generateOldWay(basicDBObject,sb);
			} finally{
				DBUtil.closeResultSet(rset);
				LockManager.unlock(conn);
			}
		}
		String ret = sb.toString();
		// When the format hides schemas, quoted owner prefixes are removed; with owner HR,
		// "HR"."EMP" becomes "EMP". Unquoted prefixes are left unchanged.
		if (_format != null && !_format.getSchema()) {
			ret = ret.replace("\""+basicDBObject.getSchemaName()+"\".", "");
		}
		return ret;
	}

	protected void generateOldWay(final BasicDBObject basicDBObject, StringBuilder sb) {
		// The default fallback produces nothing, so a failed query yields empty text unless a
		// subclass overrides this.
		return;
	}

	@Override
	public String getDDL(final BasicDBObject basicDBObject) throws Exception {
		// The trailing space matters, because OracleMetaSetup matches DDL modes with
		// startsWith("DDL ").
		return getDDL(basicDBObject, "DDL ");
	}

	@Override
	public String getDDL(final BasicDBObject basicDBObject, String action) throws Exception{
		getTerm();
		// Constructing OracleMetaSetup applies the session transforms; the instance itself is not
		// kept.
		new OracleMetaSetup(basicDBObject.getConnection(), action);
		return doGetDDL(basicDBObject);
	}
	

	protected String doGetDDLScript(final BasicDBObject basicDBObject) {
		String sql = getQuery(basicDBObject.getConnection(), getQueryKey(SCRIPT_DDL));
		Map<String, String> binds = new HashMap<String, String>();
		binds.clear();
		binds.put("OWNER", basicDBObject.getSchemaName());
		binds.put("NAME", basicDBObject.getObjectName());
		// Script and copy queries also bind VERSION, which doGetDDL does not.
		addVersionBind(binds);
		StringBuilder sb = new StringBuilder();
		ResultSet rset = null;
		Connection conn = basicDBObject.getConnection();
		if (LockManager.lock(conn)){
			try {
				DBUtil dbUtil = DBUtil.getInstance(conn);
				dbUtil.setRaiseError(false);
				 rset = dbUtil.executeQuery(sql, binds);
				if (rset != null) {
					if (rset.next()) {
						// header is only written when the query returns rows
						sb.append(getDDLHeader(basicDBObject));
						do {
							// Rows here end with getTerm() rather than _EOL; both give the same
							// value once the terminator is loaded.
							sb.append(rset.getString(1) + getTerm());
						} while (rset.next());
					}
				} else {	
					generateOldWay(basicDBObject,sb);
				}
			} catch (SQLException e) {
				// fall back to the old generation path
				sb = new StringBuilder();
				generateOldWay(basicDBObject,sb);
			} finally{
				DBUtil.closeResultSet(rset);
				LockManager.unlock(conn);
			}
		}
		String ret = sb.toString();
		if (_format != null && !_format.getSchema()) {
			ret = ret.replace("\""+basicDBObject.getSchemaName()+"\".", "");
		}
		return ret;
	}

	@Override
	public String getCopyDDL(final BasicDBObject basicDBObject) throws Exception {
		getTerm();
		new OracleMetaSetup(basicDBObject.getConnection(), "COPY");
		return doGetDDLScript(basicDBObject);
	}

	@Override
	public String getScriptDDL(final BasicDBObject basicDBObject) throws Exception {
		getTerm();
		new OracleMetaSetup(basicDBObject.getConnection(), "SCRIPT");
		return doGetDDLScript(basicDBObject);

	}

	@Override
	public String getGrantsDDL(final BasicDBObject basicDBObject) throws Exception {
		getTerm();
		// Grants reuse the SCRIPT transform settings before the grant query runs.
		new OracleMetaSetup(basicDBObject.getConnection(), "SCRIPT");
		StringBuilder sb = new StringBuilder();
		String sql = getQuery(basicDBObject.getConnection(), getQueryKey(GRANT_SQL));
		HashMap<String, String> binds = new HashMap<String, String>();
		binds.put("OWNER", basicDBObject.getSchemaName());
		binds.put("NAME", basicDBObject.getObjectName());
		addVersionBind(binds);
		Connection conn = basicDBObject.getConnection();
		if (LockManager.lock(conn)){
			DBUtil util = DBUtil.getInstance(conn);
			util.setRaiseError(false);
			// A failed query or read does not throw; rows appended before the failure are
			// returned, possibly none. Grant text gets no schema prefix stripping.
			ResultSet rset = util.executeQuery(sql, binds);
			try {
				if (rset != null) {
					while (rset.next()) {
						sb.append(rset.getString(1) + _EOL);
					}
				} else {
					sb.append("");
				}
			} catch (Exception e) {
				sb.append("");
			} finally{
				DBUtil.closeResultSet(rset);
			}
			LockManager.unlock(conn);
		}
		return sb.toString();
	}

	protected Map<String, String> getObjectBinds(String schema, String type) {
		Map<String, String> binds = new HashMap<String, String>();
		binds.put("OWNER", schema);
		binds.put("TYPE", type);
		return binds;
	}

	private void addVersionBind(Map<String, String> binds) {
		if (_format != null) {
			binds.put("VERSION", _format.getVersion());
		} else {
			// Without a format, the version falls back to DDLFormat.COMPATIBLE.
			binds.put("VERSION", DDLFormat.COMPATIBLE);
		}
	}

	@Override
	public final ArrayList<BasicDBObject> getSchemaObjects(Connection conn,
			String schema, String type) {
		String sql = getQuery(conn, getQueryKey(LIST_OBJECTS));
		ArrayList<BasicDBObject> objects = new ArrayList<BasicDBObject>();
		URL url = null;
		ResultSet rset = null;
		Map<String, String> binds = getObjectBinds(schema, type);

		// Listing runs without taking the connection lock.
		rset = DBUtil.getInstance(conn).executeQuery(sql, binds);
		String dbName = ConnectionResolver.getConnectionName(conn);
		try {
			// Each row's first column is an object name, and every built object shares the
			// connection name, schema and type passed in. A read error is logged and the objects
			// gathered so far are returned.
			while (rset.next()) {
				BasicDBObject dbo = BasicDBObject.builder().connName(dbName)
						.schema(schema).objectType(type).objectName(rset.getString(1))
						.build();
				objects.add(dbo);
			}
		} catch (Exception e) {
			Logger.warn(this.getClass(), e);
			return objects;
		} finally{
			DBUtil.closeResultSet(rset);
		}
		return objects;

	}

	public final String getTerm() {
		// Loaded from ENV_LINE_TERMINATOR on the first call and cached for the life of the
		// instance.
		if (_EOL == null) {
			_EOL = IEnvironmentConfig.Storage.getInstance().getString("ENV_LINE_TERMINATOR");
		}
		return _EOL;
	}

	@Override
	public void setFilter(String filter) {
		_filter = filter;
	}

	public String getFilter() {
		return _filter;
	}

	public DDLFormat getFormat() {
		return _format;
	}
	
}
