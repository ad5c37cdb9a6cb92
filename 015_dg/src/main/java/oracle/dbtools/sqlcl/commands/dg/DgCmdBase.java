/*
 * Shared base for dg command classes: it holds the script context and session connection, writes
 * ORA-coded errors and result messages to the script output, and checks that the session may run
 * dg commands. Control documents go out through DgDBUtils.doControl in sendAnalyz, and the XML
 * reply is parsed into either a result document or an operation table. Operation-table rows drive
 * instance startup, shutdown and redirect, each of which opens its own connection through connect,
 * built from the connect properties saved in the context. A successful REDIRECT replaces sqlConn
 * and the context's current connection, so later calls on the same object use the new target.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectProperties;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.dbtools.raptor.utils.oerr.Oerr;
import oracle.dbtools.raptor.utils.oerr.OerrException;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Subclasses pass in the context and connection; the print, check and startup methods all write
 * through scriptCtx, so it must be non-null before any of them run.
 */
public abstract class DgCmdBase
{
  protected static final Logger LOGGER = Logger.getLogger(DgCmdBase.class.getName());

  protected ScriptRunnerContext scriptCtx = null;
  /**
   * Starts as the caller's connection but is replaced by handleOpTable when a REDIRECT row
   * connects to another member.
   */
  protected Connection sqlConn = null;

  public DgCmdBase(ScriptRunnerContext scriptCtx, Connection sqlConn)
  {
    this.scriptCtx = scriptCtx;
    this.sqlConn = sqlConn;
  }

  protected void printException(Exception ex)
  {
    LOGGER.log(Level.INFO, ex.getMessage(), ex);
  }

  protected void printOraError(int err)
  {
    printOraError(err, null, null);
  }

  protected void printOraError(int err, String arg1)
  {
    printOraError(err, arg1, null);
  }

  /**
   * The ORA text from getORAMessage serves as the format pattern: a non-null arg2 passes both
   * arguments, otherwise a non-null arg1 passes one, and with neither the text is written
   * unformatted.
   */
  protected void printOraError(int err, String arg1, String arg2)
  {
    if (arg2 != null)
      scriptCtx.write(String.format(getORAMessage(err, Messages.getString("DGCmd.ERROR")) + "\n", arg1, arg2));
    else if (arg1 != null)
      scriptCtx.write(String.format(getORAMessage(err, Messages.getString("DGCmd.ERROR")) + "\n", arg1));
    else
      scriptCtx.write(getORAMessage(err, Messages.getString("DGCmd.ERROR")) + "\n");
  }

  protected void printOraWarn(int err)
  {
    printOraWarn(err, null, null);
  }

  /**
   * Same argument selection as printOraError, but the line is prefixed with the localized warning
   * label instead of the error label.
   */
  protected void printOraWarn(int err, String arg1, String arg2)
  {
    if (arg2 != null)
      scriptCtx.write(String.format(getORAMessage(err, Messages.getString("DGCmd.WARNING")) + "\n", arg1, arg2));
    else if (arg1 != null)
      scriptCtx.write(String.format(getORAMessage(err, Messages.getString("DGCmd.WARNING")) + "\n", arg1));
    else
      scriptCtx.write(getORAMessage(err, Messages.getString("DGCmd.WARNING")) + "\n");
  }

  /**
   * Looks the code up in the oerr catalog and returns "level: ORA-n: text"; for example level L
   * and code 16897 give "L: ORA-16897: " followed by the catalog text, or "L: ORA-16897:
   * ORA-16897" when the catalog line cannot be parsed.
   */
  protected String getORAMessage(int err, String level)
  {
    String errMsg = null;
    String prefix = "";
    if (level != null)
      prefix = String.format("%s: ", level);

    try
    {
      Oerr oerr = new Oerr();
      String errOut = oerr.oerr("ora", String.format("%d", err));

      // Assume first line is the message
      String[] lines = errOut.split("[\n\r]", 2);

      if (lines.length > 0)
      {
        // Message text is the quoted part at the end of the first line
        Pattern pattern = Pattern.compile("[^\"]+\"(.*)\"\\s*$", Pattern.DOTALL);
        final Matcher m = pattern.matcher(lines[0]);
        if (m.matches())
          errMsg = DgUtils.trimQuotes(m.group(1));
      }

      if (errMsg == null)
      {
        LOGGER.warning("Error message parse error: " + errOut);
        // Fall back to ORA-nnnnn
        errMsg = String.format("ORA-%d", err);
      }
    }
    catch (OerrException oe)
    {
      // When the catalog lookup itself fails, two codes still get text from the bundled messages
      // and every other code falls back to the bare ORA number.
      if (err == 16897)
        errMsg = Messages.getString("DGCmd.ORA-16897");
      else if (err == 16898)
        errMsg = Messages.getString("DGCmd.ORA-16898");
      else
        errMsg = String.format("ORA-%d", err);
    }

    return String.format("%sORA-%d: %s", prefix, err, errMsg);
  }

  public void printResultAll(DgResult result, String successMessage)
  {
    LOGGER.info("messages: " + result.resultMsgList.size());

    for (DgResultMessage rm : result.resultMsgList)
    {
      printResultMsg(rm, successMessage);
    }
  }

  /**
   * Prints only the first message, so the result must hold at least one; an empty list throws
   * IndexOutOfBoundsException.
   */
  public void printResultOne(DgResult result, String successMessage)
  {
    printResultMsg(result.resultMsgList.get(0), successMessage);
  }

  public void printResultMsg(DgResultMessage rm, String successMessage)
  {
    // A success or warning message is replaced by successMessage when one is given, so warning
    // text is not shown then; any other severity, or a null successMessage, prints the message's
    // own text trimmed, and empty text prints nothing.
    if ((rm.severity == 0 || rm.severity == DgDBUtils.SEVERITY_WARNING) && successMessage != null)
    {
      scriptCtx.write(successMessage + "\n");
    }
    else
    {
      String errMsg = rm.toString();
      if (errMsg != null && errMsg.length() > 0)
        scriptCtx.write(errMsg.trim() + "\n");
    }
  }

  /**
   * Runs four checks in order and stops at the first failure after writing its message: a
   * connection exists, the logon role is sysdba or sysdg or the session privilege query passes,
   * the version is known and not below MIN_COMPATIBLE_VERSION, and the connection is an
   * OracleConnection.
   */
  protected boolean checkConnection()
  {
    if (sqlConn == null)
    {
      scriptCtx.write(Messages.getString("DGCmd.CONNERR"));
      return false;
    }

    // The logon role is read from the connect properties saved in the context, not from the
    // connection; without them the privilege query always runs.
    ConnectProperties connectProperties = (ConnectProperties) scriptCtx.getProperty("cli.conn.props");
    Properties props = (connectProperties != null) ? connectProperties.toProperties() : null;
    String priv = (props != null) ? props.getProperty("internal_logon") : null;

    if (priv == null || !(priv.equalsIgnoreCase("sysdba") || priv.equalsIgnoreCase("sysdg")))
    {
      LOGGER.info("checking session_user");
      if (!DgDBUtils.hasSessionPriv(sqlConn))
      {
        scriptCtx.write(Messages.getString("DGCmd.PRIVERR"));
        return false;
      }
    }

    //check DB version
    DgDBVersion dbVersion = getDBVersion();
    if (dbVersion == null)
    {
      scriptCtx.write(Messages.getString("DGCmd.VERSIONERR"));
      return false;
    }
    else if (dbVersion.lessThan(DgConstants.MIN_COMPATIBLE_VERSION))
    {
      LOGGER.info(String.format("DB Version: %d.%d", dbVersion.majorVersion, dbVersion.minorVersion));
      scriptCtx.write(Messages.getString("DGCmd.VERSIONERR"));
      return false;
    }

    // check connection type
    if (!(sqlConn instanceof OracleConnection))
    {
      scriptCtx.write(Messages.getString("DGCmd.NOTORACLE"));
      return false;
    }

    return true;
  }

  /**
   * Called after progress messages so they appear before the long startup, shutdown or reconnect
   * steps that follow.
   */
  protected void ctxFlush()
  {
    try
    {
      scriptCtx.getOutputStream().flush();
    }
    catch (IOException e)
    {
      LOGGER.warning(e.getLocalizedMessage());
    }
  }

  protected DgDBVersion getDBVersion()
  {
    if (sqlConn != null)
      return DgDBUtils.getVersion(sqlConn);
    else
      return null;
  }

  /**
   * Sends indoc with the given context through doControl and maps the reply: a null reply is an
   * error, a result document sets dmonError from its first message, an operation table is executed
   * by handleOpTable, and any other root is an error.
   */
  protected DgStatus sendAnalyz(DgConfig dgConfig, String indoc, String context)
  {
    DgStatus out = new DgStatus();
    String outdoc = DgDBUtils.doControl(sqlConn, indoc, context);
    if (outdoc != null)
    {
      out.severity = 0;

      DgXmlObject obj = DgXmlObject.create(outdoc);
      LOGGER.info("root name: "+obj.getName());
      if (obj instanceof DgResult)
      {
        DgResult result = (DgResult) obj;

        // Only the first message is examined, so the reply must carry at least one.
        DgResultMessage rm = result.resultMsgList.get(0);

        out = new DgStatus();
        // Success, warning and the session-drain error all count as NO_ERROR; any other code is
        // stored in dmonError and the generic failure line is printed.
        if (rm.severity == 0 || rm.severity == DgDBUtils.SEVERITY_WARNING || rm.errNum == DgStatus.DMON_ERROR_SESSION_DRAIN)
          out.dmonError = 0; // NO_ERROR
        else
        {
          out.dmonError = rm.errNum;
          printFailed();
        }
      }
      else if (obj instanceof DgOpTable)
      {
        out = handleOpTable(dgConfig, (DgOpTable) obj);
      }
      else
      {
        LOGGER.info("Unknown type of outdoc: " + outdoc);
        out.severity = DgStatus.SEVERITY_ERROR;
      }
    }
    else
    {
      out.severity = DgStatus.SEVERITY_ERROR;
    }

    LOGGER.info(String.format("out: severity=%d, dmonError=%d\n", out.severity, out.dmonError));
    return out;
  }

  /**
   * Executes the rows in order, each holding an operation name, a packed object id and a connect
   * string. Severity only ever moves to error, while dmonError keeps the code of the last row that
   * set one; any exception stops the remaining rows and marks the status as an error.
   */
  protected DgStatus handleOpTable(DgConfig config, DgOpTable optable)
  {
    DgStatus out = new DgStatus();
    out.dmonError = 0; // NO_ERROR
    out.severity = 0;  // SUCCESS

    if (optable == null)
      return out;

    try
    {
      for (List<String> tr : optable.trList)
      {
        String op = tr.get(0);
        // A non-numeric id throws NumberFormatException, which the catch below turns into an error
        // status.
        int objid = Integer.valueOf(tr.get(1));
        String connstr = tr.get(2);

        // The packed id carries both the member and the instance number, which DgUtils separates.
        int memID = DgUtils.extractMemberId(objid);
        int instID = DgUtils.extractInstanceId(objid);

        DgConfigMember memberCfg = config.getMember(memID);
        if (memberCfg == null)
        {
          LOGGER.warning("member ID mismatch");
          out.severity = DgStatus.SEVERITY_ERROR;
        }

        if (op.equalsIgnoreCase("OPENING"))
        {
          scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.17009"), memberCfg.name));
          ctxFlush();
        }
        else if (op.equalsIgnoreCase("REDIRECT"))
        {
          // Only members with a dgbcid are reconnected to; for others the row just flushes output
          // and leaves dmonError unchanged.
          if (memberCfg.dgbcid != null)
          {
            scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16939"), memberCfg.name));
            scriptCtx.write(Messages.getString("DGCmd.16940"));

            LOGGER.info(String.format("connecting to %d.%d using '%s'", memID, instID, connstr));

            // Connects with the saved session properties and no role override; on success the
            // connect identifier variable, the context's current connection and sqlConn all move
            // to the new target so later commands run there.
            Connection newConn = connect(connstr, null, false);
            if (newConn != null)
            {
              scriptCtx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), connstr);
              scriptCtx.setCurrentConnection(newConn);
              sqlConn = newConn;
            }
            else
            {
              scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.CONNERR2"), memberCfg.name, connstr));
              out.severity = DgStatus.SEVERITY_ERROR;
            }
            // Set whether or not the reconnect succeeded; severity records a failure.
            out.dmonError = DgStatus.DMON_ERROR_REDIRECT;
          }
          ctxFlush();
        }
        else if (op.equalsIgnoreCase("STARTUP") || op.equalsIgnoreCase("STARTUP MOUNT"))
        {
          DgConfigInst inst = memberCfg.getInst(instID);
          if (inst == null)
          {
            LOGGER.warning("instance ID mismatch");
            out.severity = DgStatus.SEVERITY_ERROR;
          }

          scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16908"), inst.name, memberCfg.name));
          scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16932"), inst.name));
          ctxFlush();

          // Plain STARTUP also opens the database; STARTUP MOUNT stops after mounting.
          boolean open = false;
          if (op.equalsIgnoreCase("STARTUP"))
            open = true;
          if (!startup(connstr, open))
            out.severity = DgStatus.SEVERITY_ERROR;
          // The restart code is reported even when startup failed; severity carries the failure.
          out.dmonError = DgStatus.DMON_ERROR_RESTART;
          ctxFlush();
        }
        else if (op.equalsIgnoreCase("SHUTDOWN") || op.equalsIgnoreCase("SHUTDOWN ABORT"))
        {
          boolean ret;

          DgConfigInst inst = memberCfg.getInst(instID);
          scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16907"), inst.name, memberCfg.name));
          scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16914"), inst.name));
          ctxFlush();

          // SHUTDOWN ABORT uses a preliminary connection and a single abort; plain SHUTDOWN runs
          // the immediate, close, dismount and final sequence.
          if (op.equalsIgnoreCase("SHUTDOWN ABORT"))
            ret = shutdown(connstr, true);
          else
            ret = shutdown(connstr, false);
          if (!ret)
            out.severity = DgStatus.SEVERITY_ERROR;
          out.dmonError = DgStatus.DMON_ERROR_SHUTDOWN;

          ctxFlush();
        }
        else
        {
          LOGGER.warning(String.format("Unknown operation: %s", op));
          out.severity = DgStatus.SEVERITY_ERROR;
        }
      }
    }
    catch (Exception ex)
    {
      LOGGER.log(Level.INFO, ex.getMessage(), ex);
      out.severity = DgStatus.SEVERITY_ERROR;
    }

    LOGGER.info(String.format("out: severity=%d, dmonError=%d\n", out.severity, out.dmonError));
    return out;
  }

  protected void printFailed()
  {
    scriptCtx.write(Messages.getString("DGCmd.FAILED"));
  }

  /**
   * Starts the instance through a preliminary SYSDBA connection, retrying until it succeeds or 60
   * seconds pass, then mounts and optionally opens it over a normal SYSDBA connection. Returns
   * true once startup succeeded, even if the mount connection could not be made, and false on
   * timeout or an exception.
   */
  private boolean startup(String sciConnStr, boolean open)
  {
    Statement stmt = null;
    String sql_mount = "alter database mount";
    String sql_open = "alter database open";
    int ret = -1;

    boolean started = false;
    final int TIMEOUT = 60; // timeout in seconds 

    Connection dgConn1 = null;
    Connection dgConn2 = null;

    try
    {
      Instant t0 = Instant.now();
      int interval = 1;

      while (!started)
      {
        // Each retry closes the previous preliminary connection before opening a fresh one.
        if (dgConn1 != null)
        {
          try
          {
            dgConn1.close();
          }
          catch (Exception ignore)
          {
          };//ignore
        }

        dgConn1 = connectSCI(sciConnStr, true);
        if (dgConn1 != null)
        {
          try
          {
            LOGGER.info("starting up the instance ...");

            OracleConnection oConn = (OracleConnection) dgConn1;
            // A preliminary connection can reach an instance that is not yet started, and it
            // allows little beyond this startup call.
            oConn.startup(OracleConnection.DatabaseStartupMode.NO_RESTRICTION);
            scriptCtx.write(Messages.getString("DGCmd.703"));
            ctxFlush();

            started = true;
          }
          catch (Exception ex)
          {
            printException(ex);
          }
        }

        // Waits grow by one second up to six: if every attempt fails at once, attempts run at 0,
        // 1, 3, 6, 10, 15, 21 and then every 6 seconds, and the one at 63 seconds is the last
        // because the elapsed check follows it.
        if (!started)
        {
          Duration timeElapsed = Duration.between(t0, Instant.now());
          if (timeElapsed.getSeconds() >= TIMEOUT)
          {
            LOGGER.info("Timeout");
            break;
          }

          TimeUnit.SECONDS.sleep(interval);
          if (interval < 6)
            interval++;
          
          LOGGER.info("retrying connecting ...");
        }
      }

      if (started)
      {
        // Mount and open need a full session, so a second SYSDBA connection without preliminary
        // authentication is opened.
        dgConn2 = connectSCI(sciConnStr, false);
        if (dgConn2 != null)
        {
          LOGGER.info("mounting the instance ...");
          stmt = dgConn2.createStatement();
          ret = stmt.executeUpdate(sql_mount);
          // DDL reports 0 rows, so any return without an exception counts as success.
          if (ret >= 0)
          {
            scriptCtx.write(Messages.getString("DGCmd.705"));
            ctxFlush();

            if (open)
            {
              ret = stmt.executeUpdate(sql_open);
              if (ret >= 0)
                scriptCtx.write(Messages.getString("DGCmd.706"));
            }
          }
        }
        else
          scriptCtx.write(Messages.getString("DGCmd.ERR_MOUNT"));
        ctxFlush();

        return true;
      }
      else
      {
        scriptCtx.write(Messages.getString("DGCmd.ERR_STARTUP"));
        return false;
      }

    }
    catch (SQLException ex)
    {
      // SQL errors from mount or open are shown to the user; other exceptions only go to the log.
      scriptCtx.write(ex.getMessage());
      return false;
    }
    catch (Exception ex)
    {
      LOGGER.log(Level.INFO, ex.getMessage(), ex);
      return false;
    }
    finally
    {
      // Both connections and the statement are released on every path, including timeout and
      // exception returns.
      if (dgConn1 != null)
      {
        try
        {
          dgConn1.close();
        }
        catch (Exception ignore)
        {
        };//ignore
      }

      if (dgConn2 != null)
      {
        try
        {
          dgConn2.close();
        }
        catch (Exception ignore)
        {
        };//ignore
      }

      DgDBUtils.cleanup(stmt, null);
    }
  }

  /**
   * Shuts the instance down over a SYSDBA connection: abort uses a preliminary connection and one
   * ABORT call, otherwise IMMEDIATE, then close and dismount statements, then FINAL, with a
   * progress line after each stage. Returns false when no connection can be made or an exception
   * occurs.
   */
  private boolean shutdown(String connStr, boolean abort)
  {
    Connection dgConn = null;
    boolean ret = true;

    try
    {
      dgConn = connectSCI(connStr, abort);
      if (dgConn != null)
      {
        LOGGER.info("shutting down instance ...");

        OracleConnection oConn = (OracleConnection) dgConn;
        if (abort)
          oConn.shutdown(OracleConnection.DatabaseShutdownMode.ABORT);
        else
        {
          DBUtil db = DBUtil.getInstance(dgConn);
          oConn.shutdown(OracleConnection.DatabaseShutdownMode.IMMEDIATE);
          db.execute("alter database close normal");
          scriptCtx.write(Messages.getString("DGCmd.708"));
          ctxFlush();
          db.execute("alter database dismount");
          scriptCtx.write(Messages.getString("DGCmd.707"));
          ctxFlush();
          oConn.shutdown(OracleConnection.DatabaseShutdownMode.FINAL);
        }
        scriptCtx.write(Messages.getString("DGCmd.704"));
        ctxFlush();
      }
      else
        ret = false;

      return ret;

    }
    catch (SQLException ex)
    {
      scriptCtx.write(ex.getMessage());
      return false;
    }
    catch (Exception ex)
    {
      LOGGER.log(Level.INFO, ex.getMessage(), ex);
      return false;
    }
    finally
    {
      if (dgConn != null)
      {
        try
        {
          dgConn.close();
        }
        catch (Exception ignore)
        {
        };//ignore
      }
    }
  }

  /**
   * SCI connections always use the SYSDBA role; prelim selects preliminary authentication.
   */
  private Connection connectSCI(String connStr, boolean prelim) throws java.sql.SQLException
  {
    return connect(connStr, "SYSDBA", prelim);
  }

  /**
   * No role is forced, so any internal_logon in the saved session properties is kept, and full
   * authentication is used.
   */
  protected Connection connectTarget(String connStr) throws java.sql.SQLException
  {
    return connect(connStr, null, false);
  }

  /**
   * Opens a thin-driver connection with the session's saved connect properties, setting
   * internal_logon when role is given and prelim_auth from prelim. Returns null when the context
   * has no saved properties or the connection attempt throws; the failure is only logged.
   */
  private Connection connect(String connStr, String role, boolean prelim) throws java.sql.SQLException
  {
    String url = "jdbc:oracle:thin:@";
    String connectData = null;

    // A connect string matching a TNS entry name, ignoring case, is replaced by that entry's URL
    // spec; otherwise it is appended as given, so host:1521/svc becomes
    // jdbc:oracle:thin:@host:1521/svc.
    ArrayList<TCPTNSEntry> myTNSEntries = TNSHelper.getTNSEntries();

    if (myTNSEntries != null)
    {
      for (TCPTNSEntry entry : myTNSEntries)
      {
        if (entry.getName().equalsIgnoreCase(connStr))
        {
          connectData = entry.getSpecUrl();
          break;
        }
      }
    }

    if (connectData != null)
      url = url + connectData;
    else
      url = url + connStr;

    ConnectProperties connectProperties = (ConnectProperties) this.scriptCtx.getProperty("cli.conn.props");
    if (connectProperties != null)
    {
      Properties props = connectProperties.toProperties();
      if (role != null)
        props.setProperty("internal_logon", role);
      // prelim_auth is written on every call, true or false, so its value never depends on what
      // the saved properties held.
      if (prelim)
        props.setProperty("prelim_auth", "true");
      else
        props.setProperty("prelim_auth", "false");

      LOGGER.info("connStr:        " + connStr);
      LOGGER.info("url:            " + url);
      LOGGER.info("user:           " + props.getProperty("user"));
      LOGGER.info("internal_logon: " + props.getProperty("internal_logon"));
      LOGGER.info("prelim_auth:    " + props.getProperty("prelim_auth"));

      try
      {
        OracleDataSource datasource = new oracle.jdbc.datasource.impl.OracleDataSource();
        datasource.setURL(url);

        datasource.setConnectionProperties(props);

        return datasource.getConnection();
      }
      catch (Exception ex)
      {
        LOGGER.log(Level.INFO, ex.getMessage(), ex);
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Wraps one PROPERTY request in a DO_MONITOR document with a fixed version attribute; for
   * example property P on object 3 sends a PROPERTY element with name="P" and object_id="3", and
   * the raw reply is returned.
   */
  protected String getMonitorProperty(Connection conn, int objectID, String property)
  {
    String indoc = String.format("<DO_MONITOR version=\"%s\"><PROPERTY name=\"%s\" object_id=\"%d\"/></DO_MONITOR>",
      "23.1.0.0.0", property, objectID);
    return DgDBUtils.doControl(conn, indoc, null);
  }

  /**
   * Returns the property value only when the reply parses to a DgValue; a null reply or any other
   * root type gives null.
   */
  protected String getMonitorPropValueStr(Connection conn, int objectID, String property)
  {
    String outdoc = getMonitorProperty(conn, objectID, property);
    LOGGER.info("outdoc: " + outdoc);
    if (outdoc != null)
    {
      DgXmlObject out = DgXmlObject.create(outdoc);
      if (out instanceof DgValue)
        return ((DgValue) out).value;
    }
    return null;
  }

}
