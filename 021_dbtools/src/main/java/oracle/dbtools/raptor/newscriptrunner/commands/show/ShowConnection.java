/*
 * Implements SHOW CONNECTION (aliases "connection" and "conn"). handleShow sorts the context's
 * current connection into a non-nucleo or nucleo case, and doShowConnection does the work.
 * doShowConnection locks the passed connection with LockManager. It then writes the saved
 * connector properties and folder path from ConnectionContext, followed by user, URL, role,
 * connect identifier, database version, NOLOG and PRELIMAUTH. The lock is released in a finally
 * block. Error text is collected separately and written after everything else.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Optional;

import oracle.dbtools.core.connections.folder.Folder;
import oracle.dbtools.core.connections.folder.FolderOperationException;
import oracle.dbtools.core.connections.folder.FolderSerializationException;
import oracle.dbtools.core.connections.folder.utils.FolderUtils;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.save.ConnectionsFolderManager;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.jdbc.OracleConnection;

/**
 * show connection
 */
@Restricted(level = Restricted.Level.R4)
public class ShowConnection implements IShowCommand, IShowPrefixNameNewline {

    private final static String[] SHOWCONNECTION = new String[] { "connection", "conn" };

    @Override
    public String[] getShowAliases() {
        return SHOWCONNECTION;
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    	Connection currConn = ctx.getCurrentConnection();  //in case conn has been created from a REST connection.
        // A null current connection also takes the non-nucleo path, so metadata URL and user are
        // read.
        if(currConn==null || isOracleConnection(currConn) || isRestConnection(currConn)) { // been created from a JDBC connection
        	return doShowConnection(conn,ctx,cmd,false); //false because this is not nucleo
        } else if(currConn.getClass().getName().equals("oracle.nucleo.jdbc.impl.NucleoConnectionImpl")) { // been created from a nucleo connection
        	return doShowConnection(conn,ctx,cmd,true); // true because this is nucleo
        }
		// Any other connection type writes nothing and reports the command as unhandled.
		return false;
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public boolean inShowAll() {
        return false;
    }

    
	/**
	 * Show connections
	 * @param conn
	 * @param ctx
	 * @param cmd
	 * @param isNucleo 
	 * @return
	 */
	public boolean doShowConnection(Connection conn,ScriptRunnerContext ctx,ISQLCommand cmd, boolean isNucleo) {
		// Collects only error text. It is written at the very end, so a folder error appears after
		// the connection details.
		StringBuilder sb = new StringBuilder();
		try {
			boolean amILocked = false;
			if (conn != null) {
				// If the lock is not obtained, nothing is written and the method still returns
				// true.
				amILocked = LockManager.lock(conn);
				if (amILocked) {
					 //display saved connection info
					ConnectionContext connectionContext = ctx.getService(ConnectionContext.class);
					ConnectorType connectorType = connectionContext.getCurrentConnectorType();
		            if (connectorType != null) {
		            	PropertyValues propertyValues = connectionContext.getCurrentPropertyValues();
		                ctx.write("COMMAND_PROPERTIES:\n ");
		                // Properties are joined with "\n " so each one is indented by one space
		                // under the heading.
		                ctx.write(propertyValues.asStringFor(connectorType,"\n ") + "\n");
		                String connName = propertyValues.getValueOf(NamedConnectionProperty.NAME);
		                if (connName != null) {
		                	try {
								// The folder lookup runs only for a connection saved under a name.
								Folder root = (new ConnectionsFolderManager()).getRootFolder();
				            	Optional<String> path = FolderUtils.findConnectionPath(root, connName);
				            	path.ifPresent((p) -> ctx.writeln(" path: "+p));
							} catch (FolderOperationException | FolderSerializationException e) {
								// A folder failure is recorded but does not stop the connection
								// details below.
								sb.append("\n").append(MessageFormat.format(Messages.getString("CONNECTION_FOLDER_ERROR"), e.getLocalizedMessage())).append("\n");
							}
		                }
		            }
					//Now do the information on the shown connection
					try {
						DatabaseMetaData dbmd = conn.getMetaData();
						//MetaData does not work for nucleo
						String url = null;
						String user = null;
						// For nucleo, url and user stay null, so the CONNECTION line shows the
						// text null on both sides of the @.
						if (!isNucleo){
							url = dbmd.getURL();
							user = dbmd.getUserName();
						}
						String role = ctx.getPrivilege(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString());
						// A privilege of "UNKNOWN" prints as empty rather than as the word.
						if ("UNKNOWN".equals(role)) {
							role = "";
						}
		
						String conid = ctx.getConnectionID(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString());
						String version = dbmd.getDatabaseProductVersion();
						ctx.write("CONNECTION:\n " + user + "@" + url + " " + role + "\n");
						if (conid != null && !conid.isEmpty()) {
							ctx.write("CONNECTION_IDENTIFIER:\n " + conid + "\n");
						}
						if (version != null && !version.isEmpty()) {
							// The version is left out only when PRELIM_AUTH is Boolean.TRUE. If
							// the property is absent or false, the version is printed.
							if ((ctx.getProperty("script.runner.PRELIM_AUTH") == null) || (!ctx.getProperty("script.runner.PRELIM_AUTH").equals(Boolean.TRUE))) {
								// Multi-line version text is re-indented so every line sits one
								// space in.
								ctx.write("CONNECTION_DB_VERSION:\n " + version.replace("\n", "\n ") + "\n");
							}
						}
						Boolean nologBool = (Boolean) ctx.getProperty("script.runner.sqlplus.nolog");
						String nologReport = "false";
						if (nologBool != null && nologBool.equals(Boolean.TRUE)) {
							nologReport = "true";
						}
						// No trailing newline is written here, so the PRELIMAUTH write below
						// begins with one.
						ctx.write("NOLOG:\n "+nologReport);
						Boolean prelimAuth = (Boolean) ctx.getProperty("script.runner.PRELIM_AUTH");
						String prelimAuthReport = "false";
						if (prelimAuth != null && prelimAuth.equals(Boolean.TRUE)) {
							prelimAuthReport = "true";
						}
						ctx.write("\nPRELIMAUTH:\n "+prelimAuthReport+"\n");
					} finally {
						// Unlocking here also releases the lock when a metadata call throws.
						LockManager.unlock(conn);
					}
				
				}
			}
		} catch (SQLException e) {
			// Any SQLException, including one from getMetaData, ends all further output and leaves
			// only this message.
			sb.append("\nUnable to gather information\n");
			//ignore this but stop further processing
		}
		ctx.write(sb.toString());
		return true;
	}
	/*
	 * Need to check if the connection is specific to REST, not just that the client is a connected REST client
	 */
	private boolean isOracleConnection(Connection conn) {
		// True only for a connection that implements the Oracle JDBC interface directly.
		boolean res = false;
		if (conn instanceof OracleConnection ) {
			res = true;
		}
		return res;
	}
	
	/**
	 * A null metadata object, or a failing getMetaData, counts as not REST. Otherwise the driver
	 * name must match the string exactly.
	 */
	private boolean isRestConnection(Connection conn) {
		boolean res = false;
		try {
			DatabaseMetaData metaData = conn.getMetaData();
			if (metaData == null) {
				return res;  //most likely nucleo connection
			}
			String driverName = metaData.getDriverName();
			res = "Oracle REST JDBC driver".equals(driverName);
		} catch (SQLException sqle) {
			//eat it treat as not REST
		}
		return res;
	}

}
