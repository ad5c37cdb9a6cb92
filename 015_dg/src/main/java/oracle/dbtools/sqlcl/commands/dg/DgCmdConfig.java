/*
 * Runs commands against a configuration of primary and standby database members over one JDBC
 * connection: showing the configuration, members, properties and tags, and adding, removing,
 * enabling, disabling and editing members and the configuration itself. Most commands call a
 * function of the PL/SQL package dbms_drs through a CallableStatement whose first parameter
 * returns an integer status; they print a short success text on 0 and pass any other value to
 * printOraError. Each of these calls sits between LockManager.lock and LockManager.unlock on the
 * connection, with the statement handed to DgDBUtils.cleanup in a finally block before the unlock.
 * Several commands check getDBVersion and, below 21.0, take an older path that sends XML documents
 * through DgDBUtils.doControl or reads properties with queryProperty19. The show-configuration
 * command walks members recursively along their ship_to lists, collecting printed members and an
 * overall status in a ShowConfigContext.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Command implementation built on DgCmdBase, whose constructor receives the script context and the
 * SQL connection; all output goes through scriptCtx.write, and most database work goes through
 * sqlConn.
 */
public class DgCmdConfig extends DgCmdBase {
    /**
     * Used for info-level tracing of XML documents, object ids and tag operations, and for the
     * severe message logged when the connection lock cannot be taken.
     */
    protected static final Logger LOGGER =
        Logger.getLogger(DgCmdConfig.class.getName());

    /**
     * Object id used for configuration-wide operations on the pre-21 paths: it goes into the
     * object_id attribute of the enable and disable documents, into the res_id of
     * printMemberProps19 for configuration properties, and to queryProperty19 when printProp19
     * gets no member name.
     */
    protected static final int CFG_OBJID = 0x1000;

    /**
     * Per-call accumulator for one runShowConfig run, shared by every recursive printDRCmember
     * call of that run. printed stops a member from being listed twice and ends ship_to cycles.
     * overall_status only moves up from SUCCESS to WARNING to ERROR. updated_time keeps the
     * smallest errtime seen, with 0 meaning that nothing has been recorded yet.
     */
    protected class ShowConfigContext {
        /**
         * Membership tests depend on DgConfigMember's equals and hashCode, so the same member
         * reached by two ship_to paths counts as printed once.
         */
        public HashSet<DgConfigMember> printed;
        /**
         * Starts as SUCCESS. printDRCmember raises it to WARNING or ERROR but never lowers it, so
         * one failing member makes the whole configuration report ERROR.
         */
        public String overall_status;
        /**
         * Stays 0 until the first member is printed. Afterwards it holds the minimum member
         * errtime and is shown as the age of the status when the configuration was not refreshed.
         */
        public int updated_time;

        public ShowConfigContext() {
            printed = new HashSet<DgConfigMember>();
            overall_status = "SUCCESS";
            updated_time = 0;
        }
    }

    /**
     * Only forwards both arguments to the superclass. No connection check happens here; each run
     * method calls checkConnection itself.
     */
    public DgCmdConfig(ScriptRunnerContext scriptCtx,
                       Connection sqlConn) {
        super(scriptCtx, sqlConn);
    }
    
    /**
     * Prints the configuration name, protection mode, the member tree starting at the primary, the
     * members not reached from it, optional properties, the fast-start failover flag and an
     * overall status. verbose does two things here: it forces a refresh of the configuration
     * before printing, and it adds the Properties section.
     */
    public void runShowConfig(boolean verbose) {
        boolean refresh = verbose;

        if (!checkConnection()) 
            return;
        
        try {
            // A null result means there is no configuration, which is reported with the NODRC
            // message and ends the command before any other output.
            DgConfig cfg = DgConfig.readConfig(sqlConn, true);
            if (cfg == null) {
                scriptCtx.write(Messages.getString("DGCmd.NODRC"));
                return;
            }
            boolean header = false;

            // refresh copies verbose, so a non-verbose show prints cached state and, at the end,
            // the age of that state instead of a freshly computed status.
            if (refresh) {
                cfg.refresh(sqlConn, true);
            }

            // if no members are found, check dr config status
            if (cfg.memberMap.size() == 0) {
                // A null query result leaves drc_status at 0, so the command goes on and prints an
                // empty member list. A nonzero value is treated as an error number and ends the
                // command.
                String drc_status_st = 
                    DgDBUtils.queryOneRow(sqlConn,"SELECT drc_status FROM x$rfmp");
                int drc_status = 0;
                if (drc_status_st != null) {
                    drc_status = Integer.valueOf(drc_status_st);
                }
                if (drc_status != 0) {
                    printOraError(drc_status);
                    return;
                }
            }

            // A fresh context per call keeps the printed set and status from leaking between
            // separate show commands.
            ShowConfigContext scCtx = new ShowConfigContext();

            scriptCtx.write("\n");
            scriptCtx.write(String.format("Configuration - %s\n", cfg.name));

            String prot = "";
            // Maps protectMode 2, 1 and 0 to mode names. Any other value leaves prot empty, so the
            // line prints with nothing after the colon.
            if (cfg.protectMode == 2) 
                prot = "MaxProtection";
            else if (cfg.protectMode == 1) 
                prot = "MaxAvailability";
            else if (cfg.protectMode == 0) 
                prot = "MaxPeformance";

            scriptCtx.write("\n");
            scriptCtx.write(DgUtils.indent(1));
            scriptCtx.write(String.format("Protection Mode: %s\n", prot));
            scriptCtx.write(DgUtils.indent(1));
            scriptCtx.write("Members:\n");
            // The primary goes first so that its ship_to tree forms the main Members list. Every
            // member reached from it is added to scCtx.printed and skipped by the loop below.
            DgConfigMember primary = cfg.getPrimary();
            if (primary != null) 
                printDRCmember(sqlConn, cfg, primary, 1, scCtx);

            // Walks the members that the primary's tree did not reach, for example a standby that
            // no member ships redo to. Each is printed with its own ship_to subtree at indent 1.
            for (DgConfigMember member : cfg.memberMap.values()) {
                if (scCtx.printed.contains(member)) {
                    // member already printed
                    continue;
                }
                // The second header appears lazily, only when at least one unprinted member
                // exists, so a fully connected configuration shows no empty section.
                if (!header) {
                    scriptCtx.write("\n" + DgUtils.indent(1));
                    scriptCtx.write("Members Not Receiving Redo:\n");
                    header = true;
                }

                // Recursion inside printDRCmember can mark further members as printed, so later
                // iterations of this loop may skip them.
                printDRCmember(sqlConn, cfg, member, 1, scCtx);

            }
            scriptCtx.write("\n");
            // Configuration-level properties are printed at indent 2. Below 21.0 they come from
            // the XML resource document for CFG_OBJID; from 21.0 on they come from x$rfmprop with
            // no member, which selects the CONFIGURATION scope.
            if (verbose) {
                DgUtils.indent(1);

                scriptCtx.write("Properties:\n");
                DgDBVersion dbVersion = getDBVersion();
                if (dbVersion.lessThan(DgConstants.VERSION_21_0)) 
                    printMemberProps19(null, CFG_OBJID, 2);
                else
                    printMemberProps(null, 2);
                scriptCtx.write("\n");
            }

            // Any nonzero fsfoMode counts as Enabled; only 0 prints Disabled.
            scriptCtx.write(String.format("Fast-Start Failover: %s\n",
                                          (cfg.fsfoMode == 0) ? "Disabled" :
                                          "Enabled"));
            scriptCtx.write("\n");
            scriptCtx.write(Messages.getString("DGCmd.5000"));
            // A disabled configuration prints a fixed message in place of the aggregated status,
            // so overall_status and updated_time are not shown in that case.
            if (!cfg.enabled) {
                scriptCtx.write(Messages.getString("DGCmd.16958"));
            } else {
                scriptCtx.write(scCtx.overall_status);
                // Only a cached, non-refreshed view appends the age in parentheses. An
                // updated_time of 1 uses the singular message; any other value is placed into the
                // 5168 message by MessageFormat, so 30 fills the placeholder with 30 and 1234
                // would appear with locale grouping as 1,234.
                if (!refresh) {
                    scriptCtx.write(" (");
                    if (scCtx.updated_time == 1) {
                        scriptCtx.write(Messages.getString("DGCmd.5167"));
                    } else {
                        scriptCtx.write(MessageFormat.format(
                            Messages.getString("DGCmd.5168"),
                            scCtx.updated_time));
                    }
                    scriptCtx.write(")");
                }
            }
            scriptCtx.write("\n");
        } catch (SQLException ex) {
            printException(ex);
        }
    }

    /**
     * Prints one configuration-level property. Below 21.0 it delegates to printProp19 with a null
     * member, which resolves to CFG_OBJID. From 21.0 on it calls get_configuration_property, which
     * returns a status and writes the value into the third parameter.
     */
    public void runShowConfigProp(String prop) {
        if (!checkConnection()) 
            return;
        DgDBVersion dbVersion = getDBVersion();
        int status = 0;
        if (dbVersion.lessThan(DgConstants.VERSION_21_0)) 
            printProp19(sqlConn, null, prop);
        else {
            // Parameter 1 is the returned status, 2 the property name and 3 the output value; the
            // registration order below must match these positions.
            String sql = "begin ? := dbms_drs.get_configuration_property(?, ?); end;";
            CallableStatement cstmt = null;

            // If the lock is not obtained, nothing runs and the failure is only logged, so the
            // user sees no output for the command.
            if (LockManager.lock(sqlConn)) {
                try {
                    cstmt = sqlConn.prepareCall(sql);
                    cstmt.registerOutParameter(1, Types.INTEGER);
                    cstmt.setString(2, prop);
                    cstmt.registerOutParameter(3, Types.VARCHAR);
                    cstmt.executeUpdate();
                    status = cstmt.getInt(1);
                    // Output has the form "  Name = 'value'", so property LogXptMode with value
                    // ASYNC prints as "  LogXptMode = 'ASYNC'". A null output value is printed by
                    // String.format as the text null inside the quotes.
                    if (status == 0) {
                        scriptCtx.write(String.format("  %s = '%s'\n",
                                                      prop,
                                                      cstmt.getString(3)));
                    } else
                        printOraError(status);
                } catch (SQLException ex) {
                    printException(ex);
                } finally {
                    // Cleanup runs before the unlock, so the statement is released while the lock
                    // is still held, on success, on error status and on SQLException alike.
                    DgDBUtils.cleanup(cstmt, null);
                    LockManager.unlock(sqlConn);
                }
            } else {
                LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
            }
        }
    }

    /**
     * Shows one member: role, intended state and, for enabled members, lags, instances and a
     * status report. Verbose adds properties. The last line is a severity word derived from the
     * status report, or the disabled message.
     */
    public void runShowMember(String mname, boolean verbose) {
        String statusStr = "";
        if (!checkConnection()) 
            return;
        DgConfig cfg = DgConfig.readConfig(sqlConn, true);
        // readConfig may return null when there is no configuration; this is reported as in
        // runShowConfig.
        if (cfg == null) {
            scriptCtx.write(Messages.getString("DGCmd.NODRC"));
            return;
        }
        // Names not found in the configuration print the NOOBJ message with the name and stop
        // before any header is written.
        DgConfigMember member = cfg.getMember(mname);
        if (member == null) {
            scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.NOOBJ"),
                                                 mname));
            return;
        }
        // get the database object id
        int objectid = DgDBUtils.getObjectIdMember(sqlConn, member.name);

        scriptCtx.write(String.format("Database - %s\n", mname));


        scriptCtx.write("\n");
        // Labels are left-aligned and padded to 20 characters, so values line up in one column
        // after a two-space indent.
        scriptCtx.write(String.format("  %-20s %s\n",
                                      Messages.getString("DGCmd.5023"),
                                      roleToString(member.role)));
        // intended state

        scriptCtx.write(String.format("  %-20s %s\n",
                                      Messages.getString("DGCmd.5024"),
                                      getMemberIntendedSate(member.istate)));

        // Lags, the instance list and the status report only make sense for an enabled member; a
        // disabled one goes straight to the disabled status text.
        if (member.enabled) {
            // Passes applyrate as true so the apply-rate lines appear here, with actual and
            // maximum rate added only when verbose is set.
            printLags(sqlConn, member, 1, verbose, true /*applyrate */);
            scriptCtx.write(String.format("  %-20s\n",
                                          Messages.getString("DGCmd.5026")));

            // Instances are listed in instMap's iteration order, one per line at a four-space
            // indent.
            for (DgConfigInst inst : member.instMap.values()) {
                scriptCtx.write(String.format("    %s\n", inst.name));
            }

            scriptCtx.write("\n");

            // get status report
            String outdoc =
                getMonitorProperty(sqlConn, objectid, "StatusReport");

            // create returns a DgXmlObject subclass based on the document; printMemberStatus
            // handles a DgResult, meaning the report itself failed, and a DgOpTable of status
            // rows, and treats anything else as an error.
            DgXmlObject outObj = DgXmlObject.create(outdoc);
            int status = printMemberStatus(member, outObj, 1);

            // The severity returned by printMemberStatus becomes one of three message texts: the
            // error text for SEVERITY_ERROR, the warning text for SEVERITY_WARNING, and the
            // success text for anything else, including 0.
            if (status == DgStatus.SEVERITY_ERROR) 
                statusStr = Messages.getString("DGCmd.5001");
            else if (status == DgStatus.SEVERITY_WARNING)
                statusStr = Messages.getString("DGCmd.16911");
            else
                statusStr = Messages.getString("DGCmd.16955");

        } else {
            statusStr = Messages.getString("DGCmd.16958");
        }

        // Below 21.0 the properties come from the XML resource document for this member's object
        // id; from 21.0 on they come from x$rfmprop filtered by member name. In both cases
        // is_visible_prop filters them by role.
        if (verbose) {
            DgUtils.indent(1);

            scriptCtx.write(Messages.getString("DGCmd.5032") + "\n");

            DgDBVersion dbVersion = getDBVersion();
            if (dbVersion.lessThan(DgConstants.VERSION_21_0)) 
                printMemberProps19(member, objectid, 2);
            else 
                printMemberProps(member, 2);

            scriptCtx.write("\n");
        }

        // Far sync members get their own closing label; all other roles share the 5010 message.
        if (member.role == DgConfig.ROLE_FAR_SYNC)
            scriptCtx.write(Messages.getString("DGCmd.5138"));
        else
            scriptCtx.write(Messages.getString("DGCmd.5010"));

        // The status text is written last, after any properties, so it stays as the final line of
        // the output.
        scriptCtx.write("\n" + statusStr + "\n");
    }

    /**
     * Member counterpart of runShowConfigProp. Below 21.0 it goes through printProp19 with the
     * member's object id; from 21.0 on it calls get_property2 with the member name, the property
     * name and an output value parameter.
     */
    public void runShowMemberProp(String mname, String prop) {
        if (!checkConnection()) 
            return;
        DgDBVersion dbVersion = getDBVersion();
        int status = 0;
        if (dbVersion.lessThan(DgConstants.VERSION_21_0)) 
            printProp19(sqlConn, mname, prop);
        else {
            // The prepareCall below uses an identical literal, so this variable and the statement
            // text must be kept in step if the call changes.
            String sql = "begin ? := dbms_drs.get_property2(?, ?, ?); end;";
            CallableStatement cstmt = null;

            if (LockManager.lock(sqlConn)) {
                try {
                    cstmt = sqlConn.prepareCall("begin ? := dbms_drs.get_property2(?, ?, ?); end;");
                    cstmt.registerOutParameter(1, Types.INTEGER);
                    cstmt.setString(2, mname);
                    cstmt.setString(3, prop);
                    cstmt.registerOutParameter(4, Types.VARCHAR);
                    cstmt.executeUpdate();
                    // Status 0 means the value in parameter 4 is valid; any other status is an
                    // error number for printOraError.
                    status = cstmt.getInt(1);
                    if (status == 0) {
                        scriptCtx.write(String.format("  %s = '%s'\n",
                                                      prop,
                                                      cstmt.getString(4)));
                    } else
                        printOraError(status);
                } catch (SQLException ex) {
                    printException(ex);
                } finally {
                    DgDBUtils.cleanup(cstmt, null);
                    LockManager.unlock(sqlConn);
                }
            } else {
                LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
            }
        }
    }

    /**
     * Lists one property for every member returned by getAllMembers. The "  name:" prefix has no
     * newline, so each value lands on the same line, for example "  db1:  Prop = 'v'". Each member
     * takes and releases the lock separately through runShowMemberProp.
     */
    public void runShowAllMemberProp(String prop) {
        if (!checkConnection()) 
            return;
        try {
            // A SQLException while fetching the member names ends the command before any member is
            // printed.
            List<String> members = DgDBUtils.getAllMembers(sqlConn);
            for (String member : members) {
                scriptCtx.write(String.format("  %s:", member));
                runShowMemberProp(member, prop);
            }
        } catch (SQLException ex) {
            printException(ex);
        }
    }

    public void printProp19(Connection conn, String mname,
                            String prop) {

        // A null member name means configuration scope and uses CFG_OBJID; otherwise the member's
        // object id is looked up, and a result of 0 or below is reported as a non-member error.
        int objid = 0;
        if (mname != null)
            objid = DgDBUtils.getObjectIdMember(conn, mname);
        else
            objid = CFG_OBJID;

        if (objid > 0) {
            // Pre-21 property read by object id. The value is either a plain string or a result
            // document.
            String propValue =
                DgDBUtils.queryProperty19(conn, objid, prop);

            LOGGER.info("Property: "+propValue);

            // A missing value prints as an empty quoted string, and the replacement also keeps the
            // startsWith check below from failing on null.
            if (propValue == null)
                propValue = "";
            // Values beginning with the literal "<RESULT >" are result documents, such as errors,
            // and are printed through printResultAll; the cast assumes create returns a DgResult
            // for such documents.
            if (propValue.startsWith("<RESULT >")) {
                DgResult result =
                    (DgResult)DgXmlObject.create(propValue);
                printResultAll(result, null);
            } else
                scriptCtx.write(String.format("  %s = '%s'\n",
                                              prop, propValue));
        } else {
            // no object id for the member
            printOraError(DgStatus.DMON_ERROR_NOTMEMBER);
        }
    }

    /**
     * Adds a member of the type given by mtype, case-insensitively one of database, far_sync or
     * recovery_appliance, and picks the matching dbms_drs add function. The success message
     * depends on which statement was chosen.
     */
    public void runAddMember(String mname, String ci, String mtype) {

        if (!checkConnection()) 
            return;

        String SQL_DB =
            "begin ? := dbms_drs.add_database(?, ?); end;";

        String SQL_FS =
            "begin ? := dbms_drs.add_far_sync(?, ?); end;";
        
        String SQL_RA =
            "begin ? := dbms_drs.add_recovery_appliance(?, ?); end;";
        
        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                
                // Choosing the statement happens inside the try so an unknown type still reaches
                // the finally block. The RuntimeException is not caught by the SQLException
                // handler, but the lock is released before it propagates to the caller.
                String sql = null;
                if (mtype.equalsIgnoreCase("database"))
                    sql = SQL_DB;
                else if (mtype.equalsIgnoreCase("far_sync"))
                    sql = SQL_FS;
                else if (mtype.equalsIgnoreCase("recovery_appliance"))
                    sql = SQL_RA;
                else
                    throw new RuntimeException("Unkown member type: "+mtype);

                // add new member
                cstmt = sqlConn.prepareCall(sql);
                // Parameter 2 is the member name and 3 is the ci string; the status comes back in
                // parameter 1.
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, mname);
                cstmt.setString(3, ci);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    // Reference comparison works here because sql was assigned exactly one of
                    // these local string references above, so equal identity means the same branch
                    // was taken.
                    if (sql == SQL_FS)
                        scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.17024"), mname));
                    else if (sql == SQL_RA)
                        scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.17029"), mname));
                    else
                        scriptCtx.write(String.format("Database \"%s\" added\n", mname));
                }
                else 
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Same call as the far_sync branch of runAddMember, but on success it prints the 17009 message
     * instead of 17024.
     */
    public void runAddFarSync(String name, String ci) {
        if (!checkConnection()) 
            return;

        String sql =
            "begin ? := dbms_drs.add_far_sync(?, ?); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                // add new member
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, name);
                cstmt.setString(3, ci);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.17009"), name));
                } else 
                    printOraError(status);

            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Same call as the recovery_appliance branch of runAddMember, including its 17029 success
     * message.
     */
    public void runAddRA(String name, String ci) {
        if (!checkConnection()) 
            return;

        String sql =
            "begin ? := dbms_drs.add_recovery_appliance(?, ?); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                // add new member
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, name);
                cstmt.setString(3, ci);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.17029"), name));
                } else 
                    printOraError(status);

            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Removes a member through remove2. p_dest is passed through unchanged as an integer, and on
     * success the message names the member as a database whatever its role.
     */
    public void runRemoveMember(String mname, int p_dest) {

        if (!checkConnection()) 
            return;

        String sql =
            "begin ? := dbms_drs.remove2(?, ?); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                // remove member
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, mname);
                cstmt.setInt(3, p_dest);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write(String.format("Removed database \"%s\" from the configuration\n",
                                                  mname));
                } else 
                    printOraError(status);

            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * From 21.0 on it calls enable_configuration; below that it sends an XML Enable command for
     * CFG_OBJID through doControl instead.
     */
    public void runEnableConfig() {
        if (!checkConnection()) 
            return;
        DgDBVersion dbVersion = getDBVersion();
        if (dbVersion.lessThan(DgConstants.VERSION_21_0)) {
            runEnableConfig19(sqlConn);
            return;
        }
        String sql =
            "begin ? := dbms_drs.enable_configuration(); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write("Enabled.\n");
                } else
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * The version attribute is the fixed string "23.1.0.0.0", and the object id is CFG_OBJID.
     * Because doControl runs without LockManager here, this path does not take the connection
     * lock.
     */
    private void runEnableConfig19(Connection conn) {
        /*
          <DO_CONTROL version="x.x.x.x.x">
          <DO_COMMAND type="Enable" object_id="nn"/>
          </DO_CONTROL>
        */
        String indoc = String.format("<DO_CONTROL version=\"%s\"><DO_COMMAND type=\"Enable\" object_id=\"%d\"/></DO_CONTROL>",
                                     "23.1.0.0.0",
                                     CFG_OBJID);

        LOGGER.info("indoc: "+indoc);
        String outdoc = DgDBUtils.doControl(conn, indoc, null);

        // A null outdoc prints nothing at all. Otherwise printResultAll prints the result, with
        // "Enabled." passed as the text for the success case.
        if (outdoc != null) {
            DgResult result =
                (DgResult)DgXmlObject.create(outdoc);
            printResultAll(result, "Enabled.");
        }
    }

    public void runEnableMember(String mname) {
        if (!checkConnection()) 
            return;
        DgDBVersion dbVersion = getDBVersion();
        if (dbVersion.lessThan(DgConstants.VERSION_21_0)) {
            runEnableMember19(sqlConn, mname);
            return;
        }
        String sql =
            "begin ? := dbms_drs.enable(?); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, mname);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write("Enabled.\n");
                } else
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Pre-21 member enable. An object id of 0 means the name is not a member and is reported as
     * DMON_ERROR_NOTMEMBER before any document is built.
     */
    private void runEnableMember19(Connection conn, String mname) {
        int objid = DgDBUtils.getObjectIdMember(conn, mname);
        LOGGER.info("objectid: "+objid);
        if (objid == 0) {
            printOraError(DgStatus.DMON_ERROR_NOTMEMBER);
            return;
        }

        /*
          <DO_CONTROL version="x.x.x.x.x">
          <DO_COMMAND type="Enable" object_id="nn"/>
          </DO_CONTROL>
        */
        String indoc = 
            String.format("<DO_CONTROL version=\"%s\"><DO_COMMAND type=\"Enable\" object_id=\"%d\"/></DO_CONTROL>",
                          "23.1.0.0.0",
                          objid);

        // Logs the full request document at info level before sending it, which helps when
        // matching a failure to the exact command.
        LOGGER.info("indoc: "+indoc);
        String outdoc = DgDBUtils.doControl(conn, indoc, null);

        if (outdoc != null) {
            DgResult result =
                (DgResult)DgXmlObject.create(outdoc);
            printResultAll(result, "Enabled.");
        }
    }

    /**
     * Mirror of runEnableConfig with disable_configuration. It uses execute rather than
     * executeUpdate; both run the PL/SQL block and fill the status parameter.
     */
    public void runDisableConfig() {
        if (!checkConnection()) 
            return;

        DgDBVersion dbVersion = getDBVersion();
        if (dbVersion.lessThan(DgConstants.VERSION_21_0)) {
            runDisableConfig19(sqlConn);
            return;
        }

        String sql =
            "begin ? := dbms_drs.disable_configuration(); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.execute();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write("Disabled.\n");
                } else
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Same document as runEnableConfig19 with type Disable on CFG_OBJID, and with "Disabled." as
     * the success text.
     */
    private void runDisableConfig19(Connection conn) {
        /*
          <DO_CONTROL version="x.x.x.x.x">
          <DO_COMMAND type="Disable" object_id="nn"/>
          </DO_CONTROL>
        */
        String indoc = String.format("<DO_CONTROL version=\"%s\"><DO_COMMAND type=\"Disable\" object_id=\"%d\"/></DO_CONTROL>",
                                     "23.1.0.0.0",
                                     CFG_OBJID);

        LOGGER.info("indoc: "+indoc);
        String outdoc = DgDBUtils.doControl(conn, indoc, null);

        if (outdoc != null) {
            DgResult result =
                (DgResult)DgXmlObject.create(outdoc);
            printResultAll(result, "Disabled.");
        }
    }

    /**
     * From 21.0 on it calls dbms_drs.disable with the member name; below that it sends a Disable
     * document for the member's object id.
     */
    public void runDisableMember(String mname) {
        if (!checkConnection()) 
            return;
        DgDBVersion dbVersion = getDBVersion();
        if (dbVersion.lessThan(DgConstants.VERSION_21_0)) {
            runDisableMember19(sqlConn, mname);
            return;
        }

        String sql =
            "begin  ? := dbms_drs.disable(?); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, mname);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write("Disabled.\n");
                } else
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    private void runDisableMember19(Connection conn, String mname) {
        // The looked-up object id is logged and placed directly into the Disable command's
        // object_id attribute.
        int objid = DgDBUtils.getObjectIdMember(conn, mname);
        LOGGER.info("objectid: "+objid);
        /*
          <DO_CONTROL version="x.x.x.x.x">
          <DO_COMMAND type="Disable" object_id="nn"/>
          </DO_CONTROL>
        */
        String indoc = 
            String.format("<DO_CONTROL version=\"%s\"><DO_COMMAND type=\"Disable\" object_id=\"%d\"/></DO_CONTROL>",
                          "23.1.0.0.0", 
                          objid);

        LOGGER.info("indoc: "+indoc);
        String outdoc = DgDBUtils.doControl(conn, indoc, null);

        if (outdoc != null) {
            DgResult result =
                (DgResult)DgXmlObject.create(outdoc);
            printResultAll(result, "Disabled.");
        }


    }

    /**
     * Removes the whole configuration. The boolean becomes 1 for true and 0 for false in the
     * call's second parameter.
     */
    public void runRemoveConfig(boolean pdest) {
        if (!checkConnection()) 
            return;
        
        String sql =
            "begin ? := dbms_drs.remove_configuration(?); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);

                cstmt.registerOutParameter(1, Types.INTEGER);
                // pdest is passed as the same integer flag as for a member's removal.
                cstmt.setInt(2, pdest ? 1 : 0);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);

                // Status is checked for nonzero first; the order of the branches does not change
                // the outcome.
                if (status != 0) {
                    printOraError(status);
                } else {
                    scriptCtx.write("Removed.\n");
                }
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Sets a configuration-level property through set_configuration_property. There is no version
     * check here, so the same call is used on every database version.
     */
    public void runEditConfigProp(String prop, String value) {
        if (!checkConnection()) 
            return;
        
        String sql =
            "begin ? := dbms_drs.set_configuration_property(?, ?); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, prop);
                cstmt.setString(3, value);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write("Edited.\n");
                } else
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Sets one member property. Below 21.0 it goes to runEditMemberProp19, which picks a database
     * or far sync call by role; from 21.0 on it uses set_property for every role.
     */
    public void runEditMemberProp(String mname, String prop,
                                  String value) {

        if (!checkConnection()) 
            return;

        DgDBVersion dbVersion = getDBVersion();
        if (dbVersion.lessThan(DgConstants.VERSION_21_0)) {
            runEditMemberProp19(sqlConn, mname, prop, value);
            return;
        }

        String sql =
            "begin ? := dbms_drs.set_property(?, ?, ?); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, mname);
                cstmt.setString(3, prop);
                cstmt.setString(4, value);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                // On success the message names both the property and the member, for example
                // Property "X" updated for member "db1".
                if (status == 0) {
                    scriptCtx.write(String.format("Property \"%s\" updated for member \"%s\"\n",
                                                  prop,
                                                  mname));
                } else 
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Applies the same property value to every member name from getAllMembers in turn. The
     * connection check and the lock happen per member inside runEditMemberProp, and a failing
     * member does not stop later members.
     */
    public void runEditAllMemberProp(String prop, String value) {

        try {
            List<String> members = DgDBUtils.getAllMembers(sqlConn);
            for (String member : members) {
                runEditMemberProp(member, prop, value);
            }
        } catch (SQLException ex) {
            printException(ex);
        }
    }

    /**
     * Compares the standby's spfile parameters with the primary's, builds a sync plan with any
     * excluded parameters removed, runs it on the standby connection and prints a summary.
     */
    public void runEditDatabaseSyncSpfile(String memberName, String excludeClause) {
        if (!checkConnection()) {
            return;
        }

        DgSpfileSupport spfileSupport = new DgSpfileSupport(this);
        // try-with-resources closes the comparison context when the block ends, also on
        // exceptions. A null context, returned when loading fails, is allowed by the language and
        // simply skipped with no close call.
        try (DgSpfileSupport.SpfileComparisonContext context = spfileSupport.loadComparisonContext(memberName, false)) {
            if (context == null) {
                return;
            }

            // The exclude clause is parsed first and handed to planSyncOperations together with
            // the comparison rows, so excluded parameters never reach executeSyncPlan.
            DgSpfileSupport.SpfileSyncPlan syncPlan =
                    DgSpfileSupport.planSyncOperations(context.comparisonRows,
                            DgSpfileSupport.parseExcludedParameters(excludeClause));
            DgSpfileSupport.SpfileSyncResult result =
                    spfileSupport.executeSyncPlan(context.standbyConn, context.standby.name, syncPlan);
            spfileSupport.renderSyncSummary(context.primary.name, context.standby.name, syncPlan, result);
        }
    }

    /**
     * Changes a member's state. The value, matched case-insensitively, must be apply-on or
     * apply-off for physical or logical standbys, or transport-on or transport-off for the
     * primary; a role mismatch is reported as DMON_ERROR_BAD_STATE, and any other value leaves the
     * member untouched with no output.
     */
    public void runEditMemberState(String mname, String value) {

        if (!checkConnection()) 
            return;
        
        // The configuration is read without a lock to look up the member's role for the checks
        // below, before the lock is taken for the state call itself.
        DgConfig cfg = DgConfig.readConfig(sqlConn, true);
        if (cfg == null) {
            scriptCtx.write(Messages.getString("DGCmd.NODRC"));
            return;
        }
        DgConfigMember member = cfg.getMember(mname);
        CallableStatement cstmt = null;

        if (member == null) {
            scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.NOOBJ"),mname));
            return;
        }

        if ("apply-on".equalsIgnoreCase(value) ||
            "apply-off".equalsIgnoreCase(value)) {

            // apply state applies to physical and logical standbys only
            if (member.role != DgConfig.ROLE_PHYSICAL &&
                member.role != DgConfig.ROLE_LOGICAL) {
                printOraError(DgStatus.DMON_ERROR_BAD_STATE);
                return;
            }
            String sql;
            // Only the chosen function differs between on and off; both take the member name as
            // their only input.
            if ("apply-on".equalsIgnoreCase(value))
                sql = "begin ? := dbms_drs.set_state_apply_on(?); end;";
            else
                sql = "begin ? := dbms_drs.set_state_apply_off(?); end;";

            if (LockManager.lock(sqlConn)) {
                try {
                    cstmt = sqlConn.prepareCall(sql);
                    cstmt.registerOutParameter(1, Types.INTEGER);
                    cstmt.setString(2, mname);
                    cstmt.executeUpdate();
                    int status = cstmt.getInt(1);
                    if (status == 0) {
                        scriptCtx.write("Edited.\n");
                    } else
                        printOraError(status);
                } catch (SQLException ex) {
                    printException(ex);
                } finally {
                    DgDBUtils.cleanup(cstmt, null);
                    LockManager.unlock(sqlConn);
                }
            } else {
                LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
            }
        } else if ("transport-on".equalsIgnoreCase(value) ||
                   "transport-off".equalsIgnoreCase(value)) {
            // transport state applies to the primary only
            if (member.role != DgConfig.ROLE_PRIMARY) {
                printOraError(DgStatus.DMON_ERROR_BAD_STATE);
                return;
            }
            String sql;
            // Same pattern as the apply branch, choosing set_state_transport_on or
            // set_state_transport_off.
            if ("transport-on".equalsIgnoreCase(value))
                sql = "begin ? := dbms_drs.set_state_transport_on(?); end;";
            else
                sql = "begin ? := dbms_drs.set_state_transport_off(?); end;";

            if (LockManager.lock(sqlConn)) {
                try {
                    cstmt = sqlConn.prepareCall(sql);
                    cstmt.registerOutParameter(1, Types.INTEGER);
                    cstmt.setString(2, mname);
                    cstmt.executeUpdate();
                    int status = cstmt.getInt(1);
                    if (status == 0) {
                        scriptCtx.write("Edited.\n");
                    } else
                        printOraError(status);
                } catch (SQLException ex) {
                    printException(ex);
                } finally {
                    DgDBUtils.cleanup(cstmt, null);
                    LockManager.unlock(sqlConn);
                }
            } else {
                LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
            }
        }
    }

    // edit database prop
    private void runEditMemberProp19(Connection conn, String mname,
                                     String prop, String value) {

        // Pre-21 member property edit: set_database_property by default, replaced by
        // set_far_sync_property for far sync members. Both take the member, property and value as
        // parameters 2 to 4.
        String sql =
            "begin ? := dbms_drs.set_database_property(?, ?, ?); end;";

        String fs_sql =
            "begin ? := dbms_drs.set_far_sync_property(?, ?, ?); end;";

        CallableStatement cstmt = null;

        // getMember may return null for an unknown name, which is reported as a missing object.
        DgConfig cfg = DgConfig.readConfig(conn, true);
        // Uses the conn argument rather than sqlConn, and the same connection is then locked and
        // unlocked below.
        DgConfigMember member = cfg.getMember(mname);
        if (member == null) {
            scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.NOOBJ"), mname));
            return;
        }
        // far sync members use their own property call
        if (member.role == DgConfig.ROLE_FAR_SYNC)
            sql = fs_sql;

        if (LockManager.lock(conn)) {
            try {
                cstmt = conn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, mname);
                cstmt.setString(3, prop);
                cstmt.setString(4, value);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write(String.format("Property \"%s\" updated for member \"%s\"\n",
                                                  prop,
                                                  mname));
                } else 
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(conn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Creates a configuration with the given name and dgci through create_configuration. Unlike
     * the other calls, success is judged by the severity returned in parameter 4 rather than by
     * the status in parameter 1.
     */
    public void runCreateConfig(String name, String dbun, String dgci, boolean incl_dest) {
        if (!checkConnection()) 
            return;
        
        String sql =
            "begin ? := dbms_drs.create_configuration(?, ?, ?); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, name);
                cstmt.setString(3, dgci);
                cstmt.registerOutParameter(4, Types.INTEGER);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                // Both out values are read after the call. The status is only printed when the
                // severity equals SEVERITY_ERROR.
                int severity = cstmt.getInt(4);

                // Any severity other than SEVERITY_ERROR, such as a warning, still prints
                // Created., so a non-zero status with warning severity is not shown.
                if (severity == DgStatus.SEVERITY_ERROR) {
                    printOraError(status);
                } else {
                    scriptCtx.write("Created.\n");
                }
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }


    /**
     * Enables fast-start failover with a call that takes no arguments and returns only a status.
     */
    public void runEnableFSFO() {
        if (!checkConnection()) 
            return;
            
        String sql =
            "begin ? := dbms_drs.enable_fs_failover(); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write("Enabled.\n");
                } else
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Counterpart of runEnableFSFO, calling disable_fs_failover.
     */
    public void runDisableFSFO() {
        if (!checkConnection()) 
            return;
        
        String sql =
            "begin ? := dbms_drs.disable_fs_failover(); end;";

        CallableStatement cstmt = null;
        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write("Disabled.\n");
                } else
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /* support methods */

    // recursively print shipping state  of members
    private void printDRCmember(Connection conn,
                                DgConfig cfg,
                                DgConfigMember member, 
                                int ind, ShowConfigContext scCtx) throws SQLException {

        // Marks the member before writing or recursing, so a ship_to cycle such as A shipping to B
        // and B back to A stops on the second visit. For a primary A with shipTo "B,C", A prints
        // at indent 1 and B and C at indent 2, each followed by its own targets one level deeper.
        if (scCtx.printed.contains(member))
            return;

        scCtx.printed.add(member);

        // Role labels match roleToString. An unknown role keeps Unknown and is logged at info
        // level.
        String role = "Unknown";

        if (member.role == DgConfig.ROLE_PRIMARY)
            role = "Primary database";
        else if (member.role == DgConfig.ROLE_PHYSICAL)
            role = "Physical standby database";
        else if (member.role == DgConfig.ROLE_LOGICAL)
            role = "Logical standby database";
        else if (member.role == DgConfig.ROLE_FAR_SYNC)
            role = "Far sync instance";
        else if (member.role == DgConfig.ROLE_SNAPSHOT)
            role = "Snapshot standby database";
        else if (member.role == DgConfig.ROLE_RA) {
            role = "Recovery appliance";
        } else {
            LOGGER.info("Unkown role: "+member.role);
        }

        String memSt = "";
        // The disabled marker is appended straight after the role text, giving for example
        // "Physical standby database(disabled)".
        if (!member.enabled) 
            memSt = "(disabled)";

        scriptCtx.write(String.format("%s%s - %s\n",
                                      DgUtils.indent(ind),
                                      member.name,
                                      role + memSt));


        // FAILURE prints the member's error message one level deeper and sets the overall status
        // to ERROR. WARNING does the same with the warning message but only raises the overall
        // status to WARNING when it is not already ERROR.
        if ("FAILURE".equalsIgnoreCase(member.status)) {
            scriptCtx.write(String.format("%s%s\n\n",
                                          DgUtils.indent(ind+1),
                                          getORAMessage(member.errnum, Messages.getString("DGCmd.ERROR"))));
            scCtx.overall_status = "ERROR";
        } else if ("WARNING".equalsIgnoreCase(member.status)) {
            scriptCtx.write(String.format("%s%s\n\n",
                                          DgUtils.indent(ind+1),
                                          getORAMessage(member.errnum, Messages.getString("DGCmd.WARNING"))));
            if (!scCtx.overall_status.equalsIgnoreCase("ERROR"))
                scCtx.overall_status = "WARNING";
        }
        
        // Keeps the smallest errtime seen. Members 30 and 12 leave 12, and a 0 from the first
        // member is replaced by the next member's value because 0 counts as not set.
        if (scCtx.updated_time == 0 ||
            scCtx.updated_time > member.errtime)
            scCtx.updated_time = member.errtime;

        // A member without a ship_to list, or with the -N/A- marker, is a leaf and ends this
        // branch of the recursion.
        if (member.shipTo == null || member.shipTo.equalsIgnoreCase("-N/A-")) 
            return;


        // The regex splits on every single comma, semicolon, colon or space, so "B,C" yields B and
        // C. Each name is trimmed before the lookup.
        String[] dests = member.shipTo.split("[,;: ]");
        for (int i=0; i < dests.length; i++) {
            String dest = dests[i].trim();
            DgConfigMember child = cfg.getMember(dest);
            // Names with no matching member are reported on their own unindented line, and the
            // walk continues with the remaining destinations.
            if (child == null) {
                scriptCtx.write(String.format("Unknown ship_to member: %s\n",
                                              dest));
            } else {
                printDRCmember(conn, cfg, child, ind+1, scCtx);
            }
            
        }
    }

    /**
     * Same role labels as printDRCmember but without the disabled suffix; any role not listed
     * gives Unknown.
     */
    private String roleToString(int role) {
        if (role == DgConfig.ROLE_PRIMARY)
            return "Primary database";
        else if (role == DgConfig.ROLE_PHYSICAL)
            return "Physical standby database";
        else if (role == DgConfig.ROLE_LOGICAL)
            return "Logical standby database";
        else if (role == DgConfig.ROLE_FAR_SYNC)
            return "Far sync instance" ;
        else if (role == DgConfig.ROLE_SNAPSHOT)
            return "Snapshot standby database";
        else if (role == DgConfig.ROLE_RA)
            return "Recovery appliance";
        else
            return "Unknown";
    }

    /**
     * Turns a stored intended-state name into the form users type in runEditMemberState:
     * READ-WRITE-XPTON gives TRANSPORT-ON, READ-WRITE gives TRANSPORT-OFF, and the physical and
     * logical APPLY-ON or APPLY-READY forms give APPLY-ON or APPLY-OFF. Unknown names are returned
     * unchanged.
     */
    private String getMemberIntendedSate(String istate) {
        if (istate.equalsIgnoreCase("READ-WRITE-XPTON"))
            return "TRANSPORT-ON";
        else if (istate.equalsIgnoreCase("READ-WRITE"))
            return "TRANSPORT-OFF";
        else if (istate.equalsIgnoreCase("PHYSICAL-APPLY-ON"))
            return "APPLY-ON";
        else if (istate.equalsIgnoreCase("PHYSICAL-APPLY-READY"))
            return "APPLY-OFF";
        else if (istate.equalsIgnoreCase("LOGICAL-APPLY-ON"))
            return "APPLY-ON";
        else if (istate.equalsIgnoreCase("LOGICAL-APPLY-READY"))
            return "APPLY-OFF";
        else
            return istate;
    }

    private void printLags(Connection conn, DgConfigMember member, int indent, boolean verbose, boolean applyrate) {
        // The object id is looked up before the role check, so primary and recovery appliance
        // members still pay for the lookup even though nothing is printed for them.
        int objectid = DgDBUtils.getObjectIdMember(conn, member.name);

        String fmt = "%s%-20s %s\n";
        String unknown = "(unknown)";

        // no lags for the primary or a recovery appliance
        if (member.role == DgConfig.ROLE_PRIMARY ||
            member.role == DgConfig.ROLE_RA) {
            return;
        }

        // Reset to unknown before each lag so a missing or short value never shows the previous
        // lag's text.
        String lagText = "(unknown)";

        String propValue = 
            getMonitorPropValueStr(conn, objectid, "TransportLag");
        
        if (propValue != null) {
            // The monitor value holds the lag and the seconds since it was computed, separated by
            // a space. For "5 30" this prints toGapString of 5 followed by "(computed 30 seconds
            // ago)"; for a second value of 1 it says second. Fewer than two tokens keeps
            // (unknown).
            String[] lagvals = propValue.split(" "); // 5 30

            if (lagvals.length > 1) {
                String gap = DgUtils.toGapString(lagvals[0]);
                lagText =
                    String.format("%s (computed %s %s ago)",
                                  (gap != null ? gap : "(unknown)"),
                                  lagvals[1],
                                  (("1".equals(lagvals[1]) ? "second" : "seconds")));
            }
        }

        scriptCtx.write(String.format(fmt,
                                      DgUtils.indent(indent),
                                      Messages.getString("DGCmd.5016"),
                                      DgUtils.nvl(lagText, "(unknown)")));

        lagText = "(unknown)";

        // Apply lag is parsed exactly like transport lag and printed under the 5017 label.
        propValue = getMonitorPropValueStr(conn, objectid, "ApplyLag");

        if (propValue != null) {
            String[] lagvals = propValue.split(" "); // 5 30

            if (lagvals.length > 1) {
                String gap = DgUtils.toGapString(lagvals[0]);
                lagText =
                    String.format("%s (computed %s %s ago)",
                                  (gap != null ? gap : "(unknown)"),
                                  lagvals[1],
                                  ("1".equals(lagvals[1]) ? "second" : "seconds"));
            }
        }
                    
        scriptCtx.write(String.format(fmt,
                                      DgUtils.indent(indent),
                                      Messages.getString("DGCmd.5017"),
                                      DgUtils.nvl(lagText, "(unknown)")));

        // Apply rate is skipped for snapshot standbys. The value holds up to three space-separated
        // rates: average, actual and maximum. Only the average is printed unless verbose is set,
        // and any missing token stays (unknown).
        if (applyrate && member.role != DgConfig.ROLE_SNAPSHOT) {
            String avgAR = "(unknown)";
            String actAR = "(unknown)";
            String maxAR = "(unknown)";
            propValue = getMonitorPropValueStr(conn, objectid, "ApplyRate");
            if (propValue != null) {
                String[] arvals = propValue.split(" ");
                if (arvals.length > 0) 
                    avgAR = DgUtils.toRate(arvals[0]);
                if (verbose) {
                    if (arvals.length > 1) 
                        actAR = DgUtils.toRate(arvals[1]);
                    if (arvals.length > 2) 
                        maxAR = DgUtils.toRate(arvals[2]);
                }
            }
            scriptCtx.write(String.format(fmt,
                                          DgUtils.indent(indent),
                                          Messages.getString("DGCmd.5171"),
                                          DgUtils.nvl(avgAR, "(unknown)")));
            if (verbose) {
                scriptCtx.write(String.format(fmt,
                                              DgUtils.indent(indent),
                                              Messages.getString("DGCmd.5170"),
                                              DgUtils.nvl(actAR, "(unknown)")));
                scriptCtx.write(String.format(fmt,
                                              DgUtils.indent(indent),
                                              Messages.getString("DGCmd.5169"),
                                              DgUtils.nvl(maxAR, "(unknown)")));
            }
        }
            
    }

    // print all properties
    private void print_all_props(DgConfigMember member, int indent) {

        // Builds the same property query and output as printMemberProps: a null member selects
        // CONFIGURATION scope with the pattern %, and a member selects MEMBER scope with the
        // member name as a LIKE pattern. Both compare case-insensitively.
        Connection conn = sqlConn;
        final String sql =
            "select property, value, ptype, stype" +
            " from x$rfmprop where upper(scope) = upper(:SCOPE) " +
            " and upper(member) like upper(:MEMBER) order by property asc";
        List<Map<String,?>> props = null;
        Map<String,Object> binds = new HashMap<>();

        binds.put("SCOPE", member != null ? "MEMBER" : "CONFIGURATION");
        binds.put("MEMBER", member != null ? member.name : "%");

        props = DBUtil.getInstance(conn).executeReturnList(sql, binds);

        for (Map<String,?> prop : props) {
            // The cast assumes DBUtil returns the numeric STYPE column as BigDecimal. Only the
            // subtype bits decide visibility; PTYPE is fetched but not consulted.
            int stype = ((BigDecimal)prop.get("STYPE")).intValue();
            if (is_visible_prop(member, stype)) {
                scriptCtx.write(DgUtils.indent(indent));
                // Names are padded to 32 characters so the equals signs line up. nvl turns a null
                // name or value into printable text before formatting.
                scriptCtx.write(String.format("%-32s = '%s'\n",
                                              DgUtils.nvl((String)prop.get("PROPERTY")),
                                              DgUtils.nvl((String)prop.get("VALUE"))));
            }
        }

    }

    /**
     * From 21.0 on, lists the properties visible to a member, or to the configuration when member
     * is null, in ascending property-name order as given by the query's order by.
     */
    private void printMemberProps(DgConfigMember member, int indent) {
        Connection conn = sqlConn;
        final String sql =
            "select property, value, ptype, stype" +
            " from x$rfmprop where upper(scope) = upper(:SCOPE) " +
            " and upper(member) like upper(:MEMBER) order by property asc";

        List<Map<String,?>> props = null;

        Map<String,Object> binds = new HashMap<>();

        // The MEMBER bind is used with LIKE, so % matches every member row for the configuration
        // scope, and a member name containing % or _ would act as a pattern.
        binds.put("SCOPE", member != null ? "MEMBER" : "CONFIGURATION");
        binds.put("MEMBER", member != null ? member.name : "%");

        props = DBUtil.getInstance(conn).executeReturnList(sql, binds);

        for (Map<String,?> prop : props) {
            int stype = ((BigDecimal)prop.get("STYPE")).intValue();
            if (is_visible_prop(member, stype)) {
                scriptCtx.write(DgUtils.indent(indent));
                scriptCtx.write(String.format("%-32s = '%s'\n",
                                              DgUtils.nvl((String)prop.get("PROPERTY")),
                                              DgUtils.nvl((String)prop.get("VALUE"))));
            }
        }
    }

    private void printMemberProps19(DgConfigMember member, int objectid, int indent) {
        // Requests the resource document for objectid with the fixed version string "23.1.0.0.0".
        // Only VALUE elements under the first PROPERTY_LIST in the reply are considered.
        String indoc =
            String.format("<DO_CONFIGURE_SITE version=\"%s\"><GET_RESOURCE res_id=\"%d\"/></DO_CONFIGURE_SITE>",
                          "23.1.0.0.0", objectid);
        String outdoc = DgDBUtils.doControl(sqlConn, indoc, null);
        // print the visible configuration properties

        Document doc = DgXmlObject.parse(outdoc);
        
        Element pl = 
            (Element)doc.getElementsByTagName("PROPERTY_LIST").item(0);

        if (pl != null) {
            NodeList valList = pl.getElementsByTagName("VALUE");
            for (int i = 0; i < valList.getLength(); i++) {
                Element val = (Element)valList.item(i);
                
                // A missing or non-numeric subtype attribute leaves stype at 0; the exception is
                // swallowed and the stype > 0 test below then hides that value.
                int stype = 0;
                try {
                    stype = Integer.valueOf(val.getAttribute("subtype"));
                } catch (Exception ex) {
                }

                // Only values whose property_type is configuration, compared case-insensitively,
                // with a positive subtype that passes the role filter are printed, using the same
                // 32-column layout as printMemberProps.
                if ("configuration".equalsIgnoreCase(val.getAttribute("property_type")) &&
                    stype > 0 && is_visible_prop(member, stype)) {
                    scriptCtx.write(DgUtils.indent(indent));
                    scriptCtx.write(String.format("%-32s = '%s'\n",
                                                  val.getAttribute("name"),
                                                  val.getAttribute("value")));
                }
            }
        } else {
            // When the reply has no PROPERTY_LIST, nothing is printed and the raw reply is logged
            // at info level for diagnosis.
            LOGGER.info("outdoc: "+outdoc);
        }        
    }

    // decide from the property subtype bits whether a property is shown for the member
    private boolean is_visible_prop(DgConfigMember member, int stype) {
        // The invisible bit overrides everything else. A null member, meaning configuration scope,
        // then sees every other property, while far sync, recovery appliance and remote
        // configuration members see only properties carrying their own bit.
        if ((stype & DgConstants.STYPE_INVISIBLE) != 0) 
            return false;
        
        if (member == null) 
            return true;

        if (member.role == DgConfig.ROLE_FAR_SYNC)
            return (stype & DgConstants.STYPE_FARSYNC) != 0;

        else if (member.role == DgConfig.ROLE_RA) 
            return (stype & DgConstants.STYPE_RA) != 0;
        else if (member.role == DgConfig.ROLE_REMOTE_CONFIG)
            return (stype & DgConstants.STYPE_REMOTE_CONFIG) != 0;
        
        // Hides logical-only properties from members that are not logical standbys. A property
        // with only the LOGICAL bit is hidden from a physical standby, while one with LOGICAL and
        // PHYSICAL passes this test.
        if (member.role != DgConfig.ROLE_LOGICAL &&
            (stype & DgConstants.STYPE_LOGICAL) != 0 && 
            (stype & DgConstants.STYPE_PHYSICAL) == 0 &&
            (stype & DgConstants.STYPE_SNAPSHOT) == 0) 
            return false;
        
        // Hides physical or snapshot properties that lack the logical bit from members that are
        // neither physical nor snapshot, such as the primary or a logical standby. A property with
        // no role bits passes both tests and is shown to all these roles.
        if (member.role != DgConfig.ROLE_PHYSICAL && 
            member.role != DgConfig.ROLE_SNAPSHOT &&
            ((stype & DgConstants.STYPE_PHYSICAL) != 0 ||
             (stype & DgConstants.STYPE_SNAPSHOT) != 0)  && 
            (stype & DgConstants.STYPE_LOGICAL) == 0)
            return false;

        return true;

    }

    // print member status and return the status of the member
    private int printMemberStatus(DgConfigMember member,
                                  DgXmlObject xmlObj,
                                  int indent) {
        
        // Starts at 0, meaning no problems found. It becomes SEVERITY_WARNING at the first warning
        // and SEVERITY_ERROR at any error, and the value is returned to runShowMember to choose
        // the status text.
        int status = 0;

        // A DgResult in place of a status table means the report request itself failed. Its
        // content is printed under the error header and the member counts as an error.
        if (xmlObj instanceof DgResult) {
            scriptCtx.write(DgUtils.indent(indent));

            if (member.role == DgConfig.ROLE_FAR_SYNC)
                scriptCtx.write(Messages.getString("DGCmd.5136"));
            else
                scriptCtx.write(Messages.getString("DGCmd.5011"));

            scriptCtx.write("\n");
            printResultAll((DgResult)xmlObj, null);
            scriptCtx.write("\n");

            return DgStatus.SEVERITY_ERROR;
        }

        if (!(xmlObj instanceof DgOpTable)) {
            LOGGER.info("Unknown class");
            return DgStatus.SEVERITY_ERROR;
        }

        DgOpTable table = (DgOpTable)xmlObj;

        // Two passes over the same rows, errors first and then warnings, so all errors are listed
        // before any warning, each group under its own header.
        ArrayList<String> ss = new ArrayList<String>();
        ss.add("Error");
        ss.add("Warning");

        for (String s : ss) {
            // check errors first
            boolean header = false;
            for (List<String> tr : table.trList) {
                // Row columns are 0 instance name, 1 error number, 2 and 3 message arguments, and
                // 4 severity. Only rows whose instance name is * are used here.
                String instnm = tr.get(0);
                String severity = tr.get(4);

                // print database errors/warnings
                if ("*".equals(instnm) && s.equalsIgnoreCase(severity)) {
                    String errnumStr = tr.get(1);
                    String arg1Str = tr.get(2);
                    String arg2Str = tr.get(3);

                    // The error number column must be numeric; Integer.valueOf throws
                    // NumberFormatException otherwise.
                    int errnum = Integer.valueOf(errnumStr);
                    String arg1 = arg1Str;
                    String arg2 = arg2Str;

                    // Blank arguments become null so the message is printed without empty
                    // substitutions; an argument of spaces counts as blank.
                    if (arg1Str != null && arg1Str.trim().length() == 0)
                        arg1 = null;
                    if (arg2Str != null && arg2Str.trim().length() == 0)
                        arg2 = null;

                    // The header is written at most once per pass and only when a matching row
                    // exists, so a member with only warnings shows no error header.
                    if (!header) {
                        scriptCtx.write(DgUtils.indent(indent));
                        if ("Warning".equalsIgnoreCase(s)) {
                            if (member.role == DgConfig.ROLE_FAR_SYNC)
                                scriptCtx.write(Messages.getString("DGCmd.5137"));
                            else
                                scriptCtx.write(Messages.getString("DGCmd.5012"));
                        } else {
                            if (member.role == DgConfig.ROLE_FAR_SYNC)
                                scriptCtx.write(Messages.getString("DGCmd.5136"));
                            else
                                scriptCtx.write(Messages.getString("DGCmd.5011"));
                        }
                        scriptCtx.write("\n");
                        header = true;
                    }
                    
                    // A warning raises status only from 0. Because errors are handled in the first
                    // pass, a later warning never lowers an ERROR back to WARNING.
                    if ("Warning".equalsIgnoreCase(s)) {
                        printOraWarn(errnum, arg1, arg2);
                        if (status == 0)
                            status = DgStatus.SEVERITY_WARNING;
                    }
                    else {
                        printOraError(errnum, arg1, arg2);
                        status = DgStatus.SEVERITY_ERROR;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Sets, removes or clears tags through edit_tag. The opcode comes from which arguments are
     * null, and the call's second argument is a literal SQL NULL, so only five placeholders are
     * bound.
     */
    public void runEditTag(String member, String tag, String value) {
        if (!checkConnection()) 
            return;

        String sql =
            "begin ? := dbms_drs.edit_tag(?, NULL, ?, ?, ?, ?); end;";

        CallableStatement cstmt = null;
        
        String opcode;

        // A null value with a null tag gives REMOVE_ALL, a null value with a tag gives REMOVE_TAG,
        // and any non-null value gives SET_TAG, whatever the tag argument is.
        if (value == null) {
            if (tag == null)
                opcode = "REMOVE_ALL";
            else
                opcode = "REMOVE_TAG";
        } else {
            opcode = "SET_TAG";
        }

        // The log line shows member, tag, value and opcode in quotes, so a null argument shows as
        // 'null'.
        LOGGER.info(String.format("editTag: '%s', '%s', '%s' opcode=%s\n",
                                  member, tag, value, opcode));

        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, opcode);
                cstmt.setString(3, member);
                cstmt.setString(4, tag);
                cstmt.setString(5, value);
                // Parameter 6 is registered as an integer output because the PL/SQL signature
                // requires it; success is still decided only by the status in parameter 1.
                cstmt.registerOutParameter(6, Types.INTEGER);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    scriptCtx.write("Edited.\n");
                } else
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }

    /**
     * Reads tags through show_tag. A given tag uses SHOW_TAG and prints "  tag = 'value'"; a null
     * tag uses SHOW_XML and prints the whole returned text on its own line.
     */
    public void runShowTag(String member, String tag) {
        if (!checkConnection()) 
            return;

        String sql =
            "begin ? := dbms_drs.show_tag(?, NULL, ?, ?, ?, ?); end;";

        CallableStatement cstmt = null;


        String opcode;
        

        if (tag != null) {
            opcode =  "SHOW_TAG";
        } else {
            opcode = "SHOW_XML";
        }

        LOGGER.info(String.format("showTag: '%s', '%s', opcode=%s\n",
                                  member, tag, opcode));

        if (LockManager.lock(sqlConn)) {
            try {
                cstmt = sqlConn.prepareCall(sql);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.setString(2, opcode);
                cstmt.setString(3, member);
                cstmt.setString(4, tag);
                // Parameter 5 returns the tag value or document as VARCHAR and parameter 6 an
                // integer; both must be registered before executeUpdate.
                cstmt.registerOutParameter(5, Types.VARCHAR);
                cstmt.registerOutParameter(6, Types.INTEGER);
                cstmt.executeUpdate();
                int status = cstmt.getInt(1);
                if (status == 0) {
                    String value = cstmt.getString(5);
                    // A null returned value prints as an empty string, giving '' for a single tag
                    // and a blank line for the XML form.
                    if (value == null)
                        value = "";

                    if (tag != null) {
                        scriptCtx.write(String.format("  %s = '%s'\n",
                                                      tag,
                                                      value));
                    } else {
                        scriptCtx.write(String.format("%s\n",
                                                      value));
                    }
                } else
                    printOraError(status);
            } catch (SQLException ex) {
                printException(ex);
            } finally {
                DgDBUtils.cleanup(cstmt, null);
                LockManager.unlock(sqlConn);
            }
        } else {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
        }
    }
}
