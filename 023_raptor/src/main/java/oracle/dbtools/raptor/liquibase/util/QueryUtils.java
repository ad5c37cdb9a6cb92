package oracle.dbtools.raptor.liquibase.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.WrapListenBufferOutputStream;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Buffer;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LbCommand;

public class QueryUtils {

    protected static final String SQLBLANKLINES = "SQLBLANKLINES";

    static QueryXMLSupport sxml;

    private static char pdefchar = '\u0000';

    private static Boolean pdefine = null;

    private static String pblank = null;

    private static Boolean pscan = null;

    private QueryUtils(){

    }

    public static boolean doesObjectExist(Connection conn, String oName, String oType, String oOwner) {
        final String objectExistsQuery = getXMLQueries().getQuery("objectExistsQuery", conn).getSql();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            int count = 0;
            stmt = conn.prepareStatement(objectExistsQuery);
            stmt.setString(1, oName);
            stmt.setString(2, SchemaGenerator.typeNameTransform.getOrDefault(oType, oType));
            stmt.setString(3, oOwner);
            rs = stmt.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }
            return 0 < count;
        } catch (SQLException e) {
            return false;
        } finally {
            try {
                if (null != rs)
                    rs.close();
            } catch (Exception e) {
            }
            try {
                if (null != stmt)
                    stmt.close();
            } catch (Exception e) {
            }

        }
    }

    public static synchronized QueryXMLSupport getXMLQueries() {
        if (null == sxml) {
            sxml =  QueryXMLSupport.getQueryXMLSupport(new MetaResource(LbCommand.class.getClassLoader(), "oracle/dbtools/raptor/scriptrunner/commands/liquibase/cmQueries.xml"));
        }
        return sxml;
    }

    public static String getSchedulerObjectType(String name, Database database) {
        final DBUtil dbUtil = DBUtil.getInstance(((JdbcConnection)database.getConnection()).getUnderlyingConnection());
        final HashMap<String, String> binds = new HashMap<>();
        binds.put("OBJECT_NAME", name);
        return dbUtil.executeReturnOneCol("select object_type from all_objects where object_name = :OBJECT_NAME and rownum = 1", binds);
    }

    public static String getUser(Connection conn) {
        final DBUtil dbUtil = DBUtil.getInstance(conn);
        final HashMap<String, String> binds = new HashMap<>();
        return dbUtil.executeReturnOneCol("select user from dual", binds);
    }

    public static String runSqlReturnResult(String sql, Connection conn) throws DatabaseException {
	 
	    String encoding;
	    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	    if (sql == null || sql.isEmpty()) {
	        return "No SQL to execute";
	    }
	
	    try (ByteArrayOutputStream stream = byteStream; BufferedOutputStream bufferedStream = new BufferedOutputStream(byteStream)) {
		
	        encoding = ScriptRunnerContext.getOutputEncoding();                
	        
	        final ScriptExecutor runner = new ScriptExecutor(sql, conn);
	        
	        // Settings left over from the previous run take precedence over the global context
	        boolean scan = (pscan != null) ? pscan : LbUtils.getContext().getScanOn();
	        char sub_char = (pdefchar != '\u0000') ? pdefchar : LbUtils.getContext().getSubstitutionChar();
	        boolean sub_on = (pdefine != null) ? pdefine.booleanValue() : LbUtils.getContext().getSubstitutionOn();
	        String blanks = ((pblank != null) ? pblank : ((String)LbUtils.getContext().getProperty(SQLBLANKLINES)));     
	        ScriptRunnerContext rctx = getScriptRunnerContext();
	        rctx.setSubstitutionOn(sub_on);
	        rctx.setSubstitutionChar(sub_char);
	        rctx.setScanOn(scan);
	        rctx.putProperty(SQLBLANKLINES, blanks);     
	        rctx.setBaseConnection(conn);  	 
	        rctx.setCurrentConnection(conn); 

	        if (sql.endsWith("/")) {
	        	rctx.putProperty("script.runner.isslashstatement", true);
	        }
	        
	        runner.setScriptRunnerContext(rctx);
	        runner.setOut(bufferedStream);
	        
	        
	        runner.run();
	        pscan = rctx.getScanOn();
	        pdefchar = rctx.getSubstitutionChar();
	        pdefine = rctx.getSubstitutionOn();
	        pblank = (String)rctx.getProperty(SQLBLANKLINES);
	        bufferedStream.flush();

	        boolean error = (boolean)rctx.getProperty("sqldev.error");
		    String errorType = (String)rctx.getProperty("sqldev.last.err.type");
		    Integer errorCode = (Integer)rctx.getProperty("sqldev.last.err.sqlcode");
		    if (error) {   
		    	if (955 == errorCode)
		            throw (new DatabaseException("Name is already used by an existing object\n"));
		    	if (2275 == errorCode)
		    		return "Such a referential constraint already exists in the table\n";
		    	if (2443 == errorCode)
		    		return "Alter table drop constraint, constraint not found\n";
		    	if (2429 == errorCode)
		    		throw (new DatabaseException("Attempted to drop an index that is being used as the enforcement mechanism for unique or primary key.\n"));
		    	if (942 == errorCode)
		    		throw (new DatabaseException("The specified table or view did not exist\n"));
		    	if (4080 == errorCode)
					throw (new DatabaseException("The TRIGGER name is invalid\n")); 					
				if (!byteStream.toString().isEmpty())
					throw (new DatabaseException(byteStream.toString().trim()));
                throw (new DatabaseException(
                        (String) runner.getScriptRunnerContext().getProperty("sqldev.last.err.message.forsqlcode")));
            }
            if (byteStream.toString().contains("SP2-0310:")) {
	        	throw new DatabaseException(byteStream.toString().trim());
	        }
	        if(errorType != null) {
                String message = getMessage(errorType, byteStream);
	            if (LbUtils.getContext() != null && LbUtils.getContext().getOutputStream() != null && message != null) {
	                LbUtils.getContext().getOutputStream().write(message.getBytes());
	            }                                               
	        }
	        
	        if (byteStream.toString().trim().equals("Substitution cancelled")) {
	            throw (new DatabaseException(new SQLException("Substitution cancelled. Issue SET SCAN OFF and load changelog again.\n")));
	        }
	             
	        String result = byteStream.toString(encoding);
	        if (result.isEmpty()) {
	        	if (sql.trim().equals("-- object is the same nothing to do")) {
	        		return sql.trim();
	        	}
	            if (LbUtils.isDebug()) {
	                return "Executed :" + sql.trim() + System.lineSeparator() + "Result : " + "Command Completed.";
	            }
	            return "";
	        } else {
	            return result.trim();
	        }
	                   
	    } catch (IOException e) {
	        LbUtils.log(QueryUtils.class, e);
	        throw (new DatabaseException(LbUtils.getRoot(e).getMessage()));
	    } catch (LiquibaseException e) {
	        throw (new DatabaseException(LbUtils.getRoot(e).getMessage()));
	    }
	}
            

    
    private static String getMessage(String errorType, ByteArrayOutputStream byteStream) {
        String message = null;
        
        if ("PACKAGE".equals(errorType) || "TYPE".equals(errorType) || "TYPE BODY".equals(errorType)) {
            
            if(byteStream.toString().contains("PLS-00201:")) {
                message = "Warning: " + errorType + " created with compilation errors.";
            }
        }
        
        if ("TYPE".equals(errorType)) {
            
            if(byteStream.toString().contains("PLS-00905:")) {
                message = "Warning: " + errorType + " created with compilation errors.";
            }
        }
        return message;
    }


    private static ScriptRunnerContext getScriptRunnerContext() {
        final ScriptRunnerContext orig = LbUtils.getContext();
        final ScriptRunnerContext ctx = orig.clone();
        ctx.consumerRuning(true);
        ctx.setCurrentConnection(orig.getBaseConnection());
        ctx.putProperty("script.runner.appinfo.arraylist", new ArrayList<>());
        final WrapListenBufferOutputStream obs = new WrapListenBufferOutputStream(new BufferedOutputStream(System.out));
        ctx.putProperty("output_stream_wrapper", obs);
        ctx.setSQLPlusBuffer(new Buffer());
        ctx.putProperty("script.runner.using.systemout", true);
        ctx.setSqlError(4);
        ctx.putProperty("errorlogging.enabled", Boolean.valueOf(true));
        ctx.putProperty("script.runner.exit_int_whenever", 2);
        ctx.putProperty("script.runner.exit_int_whenever.wassqlcode", true);
        ctx.setTopLevel(false);
        return ctx;
    }

}
