package oracle.dbtools.sqlcl.commands.dg;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;

/**
 * Helpers for the Data Guard broker; methods that call the broker package directly take the
 * connection lock and release it in finally.
 */
public class DgDBUtils {
	protected static final Logger	LOGGER	= Logger.getLogger(DgDBUtils.class.getName());
	private static final String	SQL_PRIMARY			= "select database from v$dg_broker_config where dataguard_role = 'PRIMARY'";
	private static final String	SQL_DBUN			= "SELECT db_unique_name FROM v$database";
	private static final String	SQL_VERSION_FULL	= "SELECT version_full FROM v$instance";
	private static final String	SQL_GETPROP_19		= "SELECT dbms_drs.get_property_obj(%d, '%s') FROM dual";
	private static final String	SQL_SESS_USER		= "SELECT sys_context('userenv', 'session_user') FROM dual";
	private static final String	SQL_ALL_MEMBERS		= "select database from v$dg_broker_config order by database asc";
	
	/**
	 * Severity codes shared with result parsing: 0 for success, the other two for error and
	 * warning.
	 */
	public static final int		SEVERITY_OK			= 0;
	public static final int		SEVERITY_ERROR		= 16501;
	public static final int		SEVERITY_WARNING	= 16502;
	/**
	 * Get a property's value.
	 * @param conn
	 * @param member
	 * @param property
	 * @return
	 */
	public static String getProperty(Connection conn, String member, String property) {
		String sql = "begin ? := dbms_drs.get_property2(?, ?, ?); end;";
		CallableStatement cstmt = null;
		// The broker call runs only while this connection holds the lock; if the lock is not
		// obtained the method returns null without calling the database.
		if( LockManager.lock(conn)) {			
			try {
				cstmt = conn.prepareCall(sql);
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.setString(2, member);
				cstmt.setString(3, property);
				cstmt.registerOutParameter(4, Types.VARCHAR);
				cstmt.executeUpdate();
				int status = cstmt.getInt(1);
				// Any nonzero status, warning as well as error, is reported to the caller as null,
				// the same as a failed call.
				if (status != SEVERITY_OK) {
					return null;
				}
				return cstmt.getString(4);
			} catch (Exception ex) {
				LOGGER.warning(ex.getMessage());
			} finally {
				DgDBUtils.cleanup( cstmt, null);
				LockManager.unlock(conn);
			}
		}
		return null;
	}

	public static String getOpenMode(Connection conn) {
		String sql = "select open_mode from v$database";
		Statement stmt = null;
		ResultSet rs = null;
		DBUtil db = DBUtil.getInstance(conn);
		return  db.executeReturnOneCol("select open_mode from v$database");
	}

	/**
	 * Closes the result set before its statement; close failures are ignored so cleanup never
	 * throws.
	 */
	public static void cleanup(Statement stmt, ResultSet rs) {
		if (rs != null) {
			try { 
				rs.close();
			} catch (Exception ignore_here) {}
		}

		if (stmt != null) {
			try { 
				stmt.close();
			} catch (Exception ignore_here) {}
		}
	}

	/**
	 * This simply closes the connection as a convenience to avoid having to use try/catch around every use of
	 * conn.close();
	 * @param conn
	 */
	public static void closeConnection(Connection conn)  {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception ignore_here) {
			}
		}
	}

	/**
	 * Utility to query one row from the connection and return it. Null is returned if one cannot be obtained.
	 * @param conn
	 * @param sql
	 * @return
	 */
	public static String queryOneRow(Connection conn, String sql) {
		DBUtil db = DBUtil.getInstance(conn);
		return db.executeReturnOneCol(sql);
	}	
	
	/**
	 * Return (null, if error) the DRC primary
	 * @param conn
	 * @return
	 * @throws SQLException 
	 */
	public static String queryPrimary(Connection conn) throws SQLException {
		return queryOneRow(conn, SQL_PRIMARY);
	}
	
	/**
	 * Return the database_unique_name or null if not available.
	 * @param conn
	 * @return
	 */
	public static String queryDBUN(Connection conn) {
		return queryOneRow(conn, SQL_DBUN);
	}
	
	/**
	 * Get all the DG members.
	 * @param conn
	 * @return An array of all the DG members or an empty array if no config exists
	 * @throws SQLException 
	 */
	public static ArrayList<String> getAllMembers(Connection conn) throws SQLException {
		ArrayList<String> rs = new ArrayList<String>();
		ResultSet rset = null;	
		// If the lock is not obtained the list comes back empty, just as when no configuration
		// exists.
		if( LockManager.lock(conn)) {				
			try {
				rset = DBUtil.getInstance(conn).executeQuery(SQL_ALL_MEMBERS, new HashMap<>());
				while (rset.next()) {
					rs.add(rset.getString(1));
				}
			} finally {
				DBUtil.closeResultSet(rset);
				LockManager.unlock(conn);
			}
		}
		return rs;
	}

	/**
	 * Return the value of the provided property at the provided object_id
	 * @param conn
	 * @param objectID
	 * @param property
	 * @return
	 */
	public static String queryProperty19(Connection conn, int objectID, String property) {
		// escape quotes so the property stays a single string literal
		String safeProperty = property == null ? null : property.replace("'", "''");
		return queryOneRow(conn, String.format(SQL_GETPROP_19, objectID, safeProperty));
	}
	
	public static DgDBVersion getVersion(Connection conn) {
		String versionFull = queryOneRow(conn, SQL_VERSION_FULL);
		return new DgDBVersion(versionFull);
	}
	
	/**
	 * For commands that require elevated priv to perform an operation, make sure the connection
	 * has those privileges. 
	 * @return
	 */
	public static boolean hasSessionPriv(Connection conn) {
		String user = DgDBUtils.queryOneRow(conn, SQL_SESS_USER);
		LOGGER.info("SESSION_USER: " + user);
        // Only SYS and SYSDG count as privileged, compared case-insensitively; a null user means
        // no privilege.
        if (user != null && (user.equalsIgnoreCase("SYS") || user.equalsIgnoreCase("SYSDG"))) {
            return true;
        }
        return false;
    }
		
	public static int getObjectIdMember(Connection conn, String member) {
		try {
			String sql;
			// A null member selects the configuration object itself rather than a member site.
			if (member == null) {
				sql = "select object_id from x$drc where upper(attribute)=upper('DRC')";
			} else {
				// escape quotes so the member name stays a single string literal
				sql = String.format("select object_id from x$drc where upper(attribute)=upper('SITE') and upper(value)=upper('%s')", member.replace("'", "''"));
			}
			LOGGER.info("sql: " + sql);
			// A missing row or a non-numeric value makes the conversion throw, which is logged and
			// turns into 0, so 0 means "no object id found".
			return Integer.valueOf(queryOneRow(conn, sql));
		} catch (java.lang.Exception ex) {
			LOGGER.info(String.format("object ID not found for '%s'", member));
			LOGGER.log(Level.INFO, ex.getMessage(), ex);
		}	
		return 0;
	}
	
	public static String getDRCName(Connection conn) {
		String sql = String.format("select value from x$drc where upper(attribute)=upper('DRC') and object_id=%d", DgConstants.OBJECTID_ROOT);
		return queryOneRow(conn, sql);
	}	
	
	public static String doControl(Connection conn, String indoc, String context) {
		 String sql = "begin "
	                + " dbms_drs.do_control(?, ?, ?, ?, ?);"
	                + " end;";
		 CallableStatement cstmt = null;
		 StringBuffer outdocBuf = new StringBuffer();
		 int piece = 1;
		 int requestId = 0;
		 LOGGER.info("indoc: " + indoc);
		 if( LockManager.lock(conn)) {					
			 try {
				 cstmt = conn.prepareCall (sql);
				 cstmt.setString(1, indoc);
				 cstmt.registerOutParameter(2, Types.VARCHAR);
				 cstmt.registerOutParameter(3, Types.INTEGER);
				 // The context is bound once before the loop, so every piece call sends the same
				 // value.
				 if (context != null) {
		                /*
		                 * Set context method handle to be included in the first piece of the
		                 * command request being constructed.
		                 */
		                cstmt.setString(5, context);
		            } else {
		                cstmt.setNull(5, Types.VARCHAR);
		            }
				 // The broker call returns a document in pieces: the first call hands back a
				 // request id, later calls pass it back with an increasing piece number, and the
				 // loop ends when the returned id is zero.
				 while (true) {
		                if (requestId != 0) {
		                	cstmt.setInt(3, requestId);
		                }
		                cstmt.setInt(4, piece);
		                cstmt.executeUpdate();
		                String out = cstmt.getString(2);	                
		                outdocBuf.append(out);
		                // The request id is read again after every call; later calls pass it back
		                // through parameter 3, and the call with the last piece hands back zero.
		                requestId =  cstmt.getInt(3);
		                LOGGER.info("piece: " + piece);
		                LOGGER.info("rid: " + requestId);
		                LOGGER.info("out: " + out);
		                piece++; 
		                if (requestId == 0) break;
		            }
			 }catch( SQLException ex) {
				 LOGGER.info("Error: " + ex.getMessage());
				 LOGGER.log(Level.INFO, ex.getMessage(), ex);
			 } finally {
				DgDBUtils.cleanup( cstmt, null);
				LockManager.unlock(conn);
			 }
		 } else {
			 LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
		 }
		 // On a lock failure or SQL error this returns whatever pieces were collected so far,
		 // possibly an empty string, rather than throwing.
		 return outdocBuf.toString();
	}

}
