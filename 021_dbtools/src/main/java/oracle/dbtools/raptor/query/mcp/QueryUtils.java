/*
 * Loads a bundle of named SQL statements from an XML resource on the classpath and uses it to
 * support MCP tooling: reading database status, writing usage-log rows and session tags, producing
 * schema descriptions and managing agents. Each method looks up a query by key for the given
 * connection. It then returns the raw SQL text, runs it through SqlClCommandsRunner with a chosen
 * output format, or binds named parameters on an Oracle statement and executes it. The only shared
 * state is the cached QueryXMLSupport, built once on first use and reused by every method. Schema
 * and agent-listing methods take their connection from a ScriptRunnerContext; the rest take a
 * Connection directly.
 */
package oracle.dbtools.raptor.query.mcp;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.runner.SqlClCommandsRunner;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;

public class QueryUtils {
    
    /**
     * Holds the parsed query bundle and stays null until the first getXMLQueries call fills it.
     */
    static QueryXMLSupport s_xml = null;

    /**
     * Synchronized so that concurrent first callers build a single bundle; every later call
     * returns the same cached instance. The resource path is resolved through this class's own
     * class loader.
     */
    public static synchronized QueryXMLSupport getXMLQueries() {
        if (s_xml == null) {
            s_xml = QueryXMLSupport.getQueryXMLSupport(new MetaResource(QueryUtils.class.getClassLoader(),
                    "META-INF/mcpQueries/oracle/McpToolsQueries.xml"));
        }
        return s_xml;
    }
    
    public static String getOpenMode(Connection conn) {
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.open.mode", conn);
    	// A key missing for this connection yields an empty string rather than null. Otherwise the
    	// result is the single column value returned by executeReturnOneCol.
    	if(query == null) return "";
    	return DBUtil.getInstance(conn).executeReturnOneCol(query.getSql());
    }
    
    public static String getCharacterSet(Connection conn) {
    	// The runner is bound to the thread's current script context and to the given connection,
    	// and is built before the query lookup.
    	SqlClCommandsRunner sqlcl = SqlClCommandsRunner.builder().context(ScriptRunnerContext.getCurrentContext()).connection(conn).build();
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.character.set", conn);
    	if(query == null) return "";
    	// Prefixing "set sqlformat json" makes the runner return its JSON-formatted output text
    	// rather than rows; the trailing newline ends the SQL command.
    	return sqlcl.run("set sqlformat json\n" +query.getSql()+"\n");
    }

    public static String getNlsParams(Connection conn) {
    	SqlClCommandsRunner sqlcl = SqlClCommandsRunner.builder().context(ScriptRunnerContext.getCurrentContext()).connection(conn).build();
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.nls.params", conn);
    	if(query == null) return "";
    	// Same flow as getCharacterSet, using the NLS parameters query key.
    	return sqlcl.run("set sqlformat json\n" +query.getSql()+"\n");
    }

    /**
     * Runs the table-creation statement as a callable statement. The SQL must exist in the bundle,
     * because there is no empty-result fallback here as in the status readers.
     */
    public static void createDbtoolsMcpLogTable(Connection conn) throws SQLException{
        try {
            String p_stmt = QueryUtils.getXMLQueries().getQuery("dbtools.mcp.log.table", conn).getSql();
            OracleCallableStatement l_stmt = (OracleCallableStatement) conn.prepareCall(p_stmt);
        
            l_stmt.execute();
            l_stmt.close();
        } catch(SQLException e) {
        	// Error 1031, Oracle's insufficient-privileges error, is rethrown unchanged so callers
        	// can still read its error code. Any other failure is wrapped, and the wrapper carries
        	// the original as its cause with a vendor code of 0.
        	if (e.getErrorCode() == 1031) {
        		throw e;
        	} else {
        		throw new SQLException(e);
        	}
        }
    }

    public static void insertIntoDbtoolsMcpLog(Connection conn, String mcp_client, String model, 
                                               String end_point_type, String end_point_name, 
                                               String log_message) throws SQLException {
        String p_stmt = QueryUtils.getXMLQueries().getQuery("insert.dbtools.mcp.log", conn).getSql();
        try (OracleCallableStatement l_stmt = (OracleCallableStatement) conn.prepareCall(p_stmt)) {
        	// Binds are set by name, so each name must match a placeholder in the XML query text.
        	l_stmt.setString("mcp_client", mcp_client);
        	l_stmt.setString("model", model);
        	l_stmt.setString("end_point_type", end_point_type);
        	l_stmt.setString("end_point_name", end_point_name);
        	l_stmt.setString("log_message", log_message);
            l_stmt.execute();
        }
    }

    /**
     * Keeps the older seven-argument signature callable; it behaves exactly like the six-argument
     * version.
     */
    @Deprecated(forRemoval = false)
    public static void insertIntoDbtoolsMcpLog(Connection conn, String mcp_client, String model, 
                                               String end_point_type, String end_point_name, 
                                               String log_message, String ignoredUserPrompt) throws SQLException {
        // ignoredUserPrompt is not passed on
        insertIntoDbtoolsMcpLog(conn, mcp_client, model, end_point_type, end_point_name, log_message);
    }

    public static void insertSessionInfo(Connection conn, String action_name, String model) throws SQLException {
    	String p_stmt = QueryUtils.getXMLQueries().getQuery("session.info.track", conn).getSql();
       	try (OracleCallableStatement l_stmt = (OracleCallableStatement) conn.prepareCall(p_stmt)) {
        	// The parameter order differs from the bind order: model feeds module_name, while
        	// action_name feeds the bind of the same name.
        	l_stmt.setString("module_name", model);
        	l_stmt.setString("action_name", action_name);
        	l_stmt.execute();
       	}
    }
    
    /**
     * Sets the session's client info through the single client_info bind.
     */
    public static void insertClientInfo(Connection conn, String client_infor) throws SQLException {
    	String p_stmt = QueryUtils.getXMLQueries().getQuery("session.client.info", conn).getSql();
       	try (OracleCallableStatement l_stmt = (OracleCallableStatement) conn.prepareCall(p_stmt)) {
    		l_stmt.setString("client_info", client_infor);
    		l_stmt.execute();
       	}    
    }
    
    /**
     * These text-only variants return the query's SQL, or null when the key is missing, for
     * callers that run it themselves. The overloads further down execute the same keys with binds.
     */
    public static String getSchemaObjectsBasic(ScriptRunnerContext ctx) {
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.schema.objects.basic", ctx.getCurrentConnection());
    	if(null == query) return null;
    	return query.getSql();

    }
    
    public static String getSchemaObjectsFull(ScriptRunnerContext ctx) {
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.schema.objects.full2", ctx.getCurrentConnection());
    	if(null == query) return null;
    	return query.getSql();
    }
    
    public static String getSchemaObjectsFullTables(ScriptRunnerContext ctx) {
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.schema.objects.full2.tables", ctx.getCurrentConnection());
    	if(null == query) return null;
    	return query.getSql();
    }

    public static String getSchemaObjectsFullTablesReadiness(ScriptRunnerContext ctx) {
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.schema.objects.full2.tables.readiness", ctx.getCurrentConnection());
    	if(null == query) return null;
    	return query.getSql();
    }
    
    public static String getSchemaOverview(ScriptRunnerContext ctx) {
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.schema.overview.tables", ctx.getCurrentConnection());
    	if(null == query) return null;
    	return query.getSql();
    }
    
    public static String getSchemaOverviewReadiness(ScriptRunnerContext ctx) {
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.schema.overview.tables.readiness", ctx.getCurrentConnection());
    	if(null == query) return null;
    	return query.getSql();
    }
    
    /**
     * Executes the basic objects query with schema, objects_list and sub_object_list_regex bound
     * by name, and renders the rows as CSV. With zero rows, the result is only the header line.
     * The null result-set branch returns an empty string without a header.
     */
    public static String getSchemaObjectsBasic(ScriptRunnerContext ctx, String schema, String objectsList, String subObjectListRegEx) throws SQLException {
    	String query = QueryUtils.getXMLQueries().getQuery("mcp.schema.objects.basic", ctx.getCurrentConnection()).getSql();
    	try ( OraclePreparedStatement ps = (OraclePreparedStatement) ctx.getCurrentConnection().prepareStatement(query)) {
    		ps.setStringAtName("schema", schema);
    		ps.setStringAtName("objects_list", objectsList);
    		ps.setStringAtName("sub_object_list_regex", subObjectListRegEx);
    		try (ResultSet rs = ps.executeQuery()) {
                if(rs == null) return "";

                StringBuilder out = new StringBuilder();

                // CSV header (always)
                out.append("OWNER,OBJECT_TYPE,OBJECT_NAME\n");

                // Columns are read by position, so the query must select owner, object type and
                // object name in that order.
                while(rs.next()) {
                    String owner      = rs.getString(1);
                    String objectType = rs.getString(2);
                    String objectName = rs.getString(3);

                    // Each field goes through csv, so an owner HR, type TABLE and name A,B produce
                    // the line HR,TABLE,"A,B".
                    out.append(csv(owner)).append(',')
                       .append(csv(objectType)).append(',')
                       .append(csv(objectName))
                       .append('\n');
                }

                return out.toString();
    		}
    	}
    }

    /**
     * A null value becomes an empty field. Embedded quotes are always doubled, but the value is
     * wrapped in quotes only when it contains a comma, quote, CR or LF. For example, ab"c doubles
     * to ab""c and is then wrapped as "ab""c".
     */
    private static String csv(String value) {
        if(value == null) return "";

        boolean needsQuotes = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
        String escaped = value.replace("\"", "\"\"");
        return needsQuotes ? ("\"" + escaped + "\"") : escaped;
    }
    
    /**
     * Runs the full objects query with the same three named binds. It joins the first column of
     * each row with a trailing newline, with no header and no CSV escaping. A null column appends
     * the text "null", as StringBuilder does.
     */
    public static String getSchemaObjectsFull(ScriptRunnerContext ctx, String schema, String objectsList,
                                              String subObjectListRegEx) throws SQLException {
        String query = QueryUtils.getXMLQueries().getQuery("mcp.schema.objects.full2", ctx.getCurrentConnection()).getSql();
        try ( OraclePreparedStatement ps = (OraclePreparedStatement) ctx.getCurrentConnection().prepareStatement(query)) {
            ps.setStringAtName("schema", schema);
            ps.setStringAtName("objects_list", objectsList);
            ps.setStringAtName("sub_object_list_regex", subObjectListRegEx);
            try (ResultSet rs = ps.executeQuery()) {
            	
            	StringBuilder out = new StringBuilder();
            	if(rs == null) return "";
            	while(rs.next()) {
            		out.append(rs.getString(1)).append('\n');
            	}
            	return out.toString();
            }
        }
    }
    
    /**
     * Same flow as getSchemaObjectsFull, using the tables variant of the query.
     */
    public static String getSchemaObjectsFullTables(ScriptRunnerContext ctx, String schema, String objectsList,
                                              String subObjectListRegEx) throws SQLException {
        String query = QueryUtils.getXMLQueries().getQuery("mcp.schema.objects.full2.tables", ctx.getCurrentConnection()).getSql();
        try ( OraclePreparedStatement ps = (OraclePreparedStatement) ctx.getCurrentConnection().prepareStatement(query)) {
            ps.setStringAtName("schema", schema);
            ps.setStringAtName("objects_list", objectsList);
            ps.setStringAtName("sub_object_list_regex", subObjectListRegEx);
            try (
            		ResultSet rs = ps.executeQuery()) {
            	                	
            	StringBuilder out = new StringBuilder();
            	if(rs == null) return "";
            	while(rs.next()) {
            		out.append(rs.getString(1)).append('\n');
            	}
            	return out.toString();
            }
        }
    }
    
    /**
     * Same flow again, using the schema overview query; zero rows give an empty string.
     */
    public static String getSchemaOverview(ScriptRunnerContext ctx, String schema, String objectsList,
            String subObjectListRegEx) throws SQLException {
    	String query = QueryUtils.getXMLQueries().getQuery("mcp.schema.overview.tables", ctx.getCurrentConnection()).getSql();
    	try ( OraclePreparedStatement ps = (OraclePreparedStatement) ctx.getCurrentConnection().prepareStatement(query)) {
    		ps.setStringAtName("schema", schema);
    		ps.setStringAtName("objects_list", objectsList);
    		ps.setStringAtName("sub_object_list_regex", subObjectListRegEx);
	    	try ( ResultSet rs =  ps.executeQuery()) {
	        	StringBuilder out = new StringBuilder();
	        	if(rs == null) return "";
	        	while(rs.next()) {
	        		out.append(rs.getString(1)).append('\n');
	        	}
	        	return out.toString();
	    	}
    	}
    }

    /**
     * Returns the DDL-formatting query's SQL text, or null when the key is missing.
     */
    public static String getOptimizedDdl(ScriptRunnerContext ctx) {
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.optimized.ddl.format", ctx.getCurrentConnection());
    	if(null == query) return null;
    	return query.getSql();

    }
    
    public static String getOptimizedDdl(ScriptRunnerContext ctx, String schema, String objectsList,
			String subObjectListRegEx) throws SQLException {
    	String p_stmt = QueryUtils.getXMLQueries().getQuery("mcp.optimized.ddl.format", ctx.getCurrentConnection()).getSql();
    	// This check runs after getSql, so it returns null only when the query exists but carries
    	// no SQL text.
    	if(null == p_stmt) return null;
	    try (OraclePreparedStatement ps = (OraclePreparedStatement) ctx.getCurrentConnection().prepareStatement(p_stmt)) {
	        ps.setStringAtName("schema", schema);
	        ps.setStringAtName("objects_list", objectsList);
	        ps.setStringAtName("sub_object_list_regex", subObjectListRegEx);
            // Output is the first column of each row, one per line, matching the other executed
            // schema methods.
            try( ResultSet rs = ps.executeQuery()) {
            	StringBuilder out = new StringBuilder();
            	if(rs == null) return "";
            	while(rs.next()) {
            		out.append(rs.getString(1)).append('\n');
            	}
            	return out.toString();
            }
        }
    }

    /**
     * Builds the runner on the caller's context and connection. A missing key returns null before
     * anything runs.
     */
    public static String listAgents(ScriptRunnerContext ctx) {
        SqlClCommandsRunner sqlcl = SqlClCommandsRunner.builder().context(ctx).connection(ctx.getCurrentConnection()).build();
    	Query query = QueryUtils.getXMLQueries().getQuery("mcp.agents.list", ctx.getCurrentConnection());
    	if(null == query) {
    		return null;
    	}
        // The sqlformat property is written to the caller's context, so CSV output stays in effect
        // for that context after this call returns.
        ctx.putProperty("sqlformat", "csv");
        // "set serveroutput on" makes the text printed by the query's PL/SQL part come back in the
        // runner output.
        return sqlcl.run("set serveroutput on;\n" +query.getSql()+"\n");
    }

    /**
     * Creates an agent by binding its name and specification by name and executing the call;
     * nothing is returned.
     */
    public static void createAgent(Connection conn, String agentName, String agentSpec) throws SQLException{
        String p_stmt = QueryUtils.getXMLQueries().getQuery("mcp.agents.create", conn).getSql();
        try (OracleCallableStatement l_stmt = (OracleCallableStatement) conn.prepareCall(p_stmt)) {
            l_stmt.setString("agent_name", agentName);
            l_stmt.setString("agent_spec", agentSpec);
        
            l_stmt.execute();
        }
    }

    public static String executeAgent(Connection conn, String agentName, String inputs) throws SQLException{
        String p_stmt = QueryUtils.getXMLQueries().getQuery("mcp.agents.execute", conn).getSql();
        try (OracleCallableStatement l_stmt = (OracleCallableStatement) conn.prepareCall(p_stmt)) {
            // The CLOB out parameter is registered before execution so the driver can return the
            // result under the name "result".
            l_stmt.registerOutParameter("result", Types.CLOB);
            l_stmt.setString("agent_name", agentName);
            l_stmt.setString("inputs", inputs);
        
            l_stmt.execute();
            
            Clob clob = l_stmt.getClob("result");
            // CLOB positions are 1-based, so reading from 1 for length characters returns the
            // whole value. The length is narrowed to int.
            return clob.getSubString(1, (int)clob.length());
        }
    }

    public static String describeAgent(Connection conn, String agentName) throws SQLException{
        String p_stmt = QueryUtils.getXMLQueries().getQuery("mcp.agents.describe", conn).getSql();
        try (OracleCallableStatement l_stmt = (OracleCallableStatement) conn.prepareCall(p_stmt)) {
            l_stmt.setString("agent_name", agentName);
            // The details come back through the agent_details CLOB out parameter and are read in
            // full, as in executeAgent.
            l_stmt.registerOutParameter("agent_details", Types.CLOB);
       
            l_stmt.execute();

            Clob clob = l_stmt.getClob("agent_details");
            return clob.getSubString(1, (int)clob.length());
        }
    }

    /**
     * Deletes the named agent; the result of the call is not read.
     */
    public static void deleteAgent(Connection conn, String agentName) throws SQLException{
        String p_stmt = QueryUtils.getXMLQueries().getQuery("mcp.agents.delete", conn).getSql();
        try (OracleCallableStatement l_stmt = (OracleCallableStatement) conn.prepareCall(p_stmt)) {
            l_stmt.setString("agent_name", agentName);
          
            l_stmt.execute();
        }
    }

}
