/*
 * Implements SHOW PARAMETER and SHOW PARAMETERS. It takes an optional name fragment from the
 * command text and queries V$PARAMETER with a case-insensitive LIKE bind. The rows are formatted
 * through ResultSetFormatter. The query runs on the context's current connection, which is held
 * under LockManager for the whole call. The fetch size comes from "arraysize" or from the base
 * connection's saved settings.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * 
 * Show Command for SHOW PARAMETER for SqlDeveloper
 *
 */

@Restricted(level = Restricted.Level.NONE)
public class ShowParameter implements IShowCommand, IEndOfShowCommand, IShowAllNeither {

    private final static String[] SHOWPARAMETER = new String[] { "parameter", "parameters" };

    @Override
    public String[] getShowAliases() {
        return SHOWPARAMETER;
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        
        return doShowParameter(conn,ctx,cmd);
    }

    @Override
    public boolean needsDatabase() {
        return true;
    }

    @Override
    public boolean inShowAll() {
        return false;
    }

    private boolean doShowParameter(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

        // The text returned by eatOneWord, lowercased, so the matching below is case-insensitive.
        String toLower = ScriptUtils.eatOneWord(cmd.getSql()).toLowerCase();
        String userArgument = null;
        // The plural is tested first because "parameters" also starts with "parameter". Stripping
        // the singular would leave a stray "s" as the argument. For example, "parameters db_block
        // x" yields "db_block". A bare alias yields "".
        if(toLower.startsWith(SHOWPARAMETER[1])){
            userArgument = toLower.replaceAll("^"+SHOWPARAMETER[1], "").trim().split("\\s+")[0];
        }else{
            userArgument = toLower.replaceAll("^" + SHOWPARAMETER[0],"").trim().split("\\s+")[0];
        }
        
      //use ShowRegistry to see if this is unsupported
        if(userArgument.equalsIgnoreCase("flagger")) { 
        	// Only "flagger" is checked against ShowRegistry. If it is marked unsupported, the
        	// command stops and returns false.
        	if(ShowRegistry.get(userArgument)==false) {
        		ctx.write(ScriptUtils.eatOneWord(cmd.getSql()) + " unsupported\n");
        		return false;
        	}
        }
        
        
        // The fragment is wrapped in % for a substring match. An empty fragment becomes "%", which
        // matches every parameter.
        String argument = "%";
        if (!userArgument.equals(""))
            argument = "%" + userArgument + "%";

        boolean amILocked = false;
        Connection currConn = ctx.getCurrentConnection();
        ResultSet rset = null;

        try {
            amILocked = LockManager.lock(currConn);
            if (amILocked) {
                String querySql = null;
                // Clears the last error message. The SQLException handler sets it again if the
                // query fails.
                ctx.putProperty("sqldev.last.err.message.forsqlcode", null);
                // Release 10.0 and later reads DISPLAY_VALUE and also maps type 5. Older releases
                // read VALUE. Both truncate the name to 50 characters and the value to 100.
                if (VersionTracker.getDbVersion(DefaultConnectionIdentifier.createIdentifier(currConn)).compareTo(new Version("10.0")) >= 0) {
                    querySql = "SELECT   substr(NAME,0,50) NAME, DECODE(TYPE,1,'boolean',2,'string',3,'integer',4,'file',5,'number',  "
                            + "6,'big integer', 'unknown') TYPE, substr(DISPLAY_VALUE,0,100) VALUE "
                            + "FROM V$PARAMETER  WHERE UPPER(NAME) LIKE UPPER(:NMBIND_SHOW_OBJ) ORDER BY NAME,ROWNUM";
                } else {
                    querySql = "SELECT substr(NAME,0,50) NAME, DECODE(TYPE,1,'boolean',2,'string',3,'integer',4,'file',6,'big integer',  "
                            + "'unknown') TYPE, substr(VALUE,0,100) VALUE " + "FROM V$PARAMETER WHERE UPPER(NAME) LIKE UPPER(:NMBIND_SHOW_OBJ)  "
                            + "ORDER BY NAME,ROWNUM ";
                }
                // The single bind value fills :NMBIND_SHOW_OBJ.
                ArrayList<String> localBind = new ArrayList<String>();
                localBind.add(argument);
                
                //get Result set using generic DB help API
                rset = DBUtil.getInstance(currConn).executeQuery(querySql, localBind);
                if (rset != null) {
                    ResultSetFormatter rFormat = new ResultSetFormatter(ctx);
                    rFormat.setProgressUpdater(ctx.getTaskProgressUpdater());
                    Integer fs = null;
					  
				  try {
					  // The "arraysize" property takes precedence. Only without it is the base
					  // connection locked a second time to read its saved connection info.
					  if(ctx.getProperty("arraysize")!=null) { fs = (Integer)ctx.getProperty("arraysize");}
					  else {
						  boolean doubleLocked = false;
						  Connection baseConn = ctx.getBaseConnection(); 
						  if(baseConn!=null) { doubleLocked = LockManager.lock(baseConn);}
					      if (doubleLocked) {
							try{
								Properties props = ConnectionResolver.getConnectionInfo(ConnectionResolver.getConnectionName(baseConn));
								// A missing property makes Integer.valueOf throw
								// NumberFormatException, which is ignored, so fs stays null and
								// the fetch size is left alone.
								fs = Integer.valueOf(props.getProperty("PreferfedFetchSize"));
							} finally {
								LockManager.unlock(baseConn);
							}
						  }
					  }
					}catch(NumberFormatException nfe) {
						//ignore
					}
                    if(fs!=null) {
                    	try {
							// A driver that rejects the fetch size is ignored.
							rset.setFetchSize(fs.intValue());
						} catch (SQLException e) {
							//ignore if not allowed
						}
                    }
                    rFormat.rset2sqlplusShrinkToSize(rset, currConn, ctx.getOutputStream());
                } else {
                    // A null result set without an exception gets a fixed message instead of a
                    // table.
                    ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SHOWPARAMETERSNORESULTSET"));
                }
            }
        } catch (IOException e) {
            ctx.write(e.getLocalizedMessage());

        } catch (SQLException e) {
            ctx.putProperty("sqldev.last.err.message.forsqlcode", e.getMessage());
            ctx.write(e.getLocalizedMessage());

        } finally {
            if (null != rset) {
                // The result set is closed before the lock is released.
                DBUtil.closeResultSet(rset);
            }
            if (amILocked) {
                try {
                    LockManager.unlock(currConn);
                } catch (Exception e) {
                }
            }
        }
        // Errors are written to the output but still return true. Only the unsupported flagger
        // case returns false.
        return true;

    }

	
}
