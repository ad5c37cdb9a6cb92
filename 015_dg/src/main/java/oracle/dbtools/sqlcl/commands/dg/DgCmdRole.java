/*
 * Runs role-change commands for one configuration member named by its unique name: switchover,
 * failover and reinstate. Each command resolves the member's object id, where 0 stops it with the
 * not-a-member error. It then reads the configuration with DgConfig.readConfig, builds a
 * DO_CONTROL XML request and passes it to the inherited sendAnalyz. The returned severity and
 * dmonError choose the messages written to the script context, and a nonzero severity is reported
 * in preference to dmonError. Switchover and reinstate check the connection first, and each may
 * resend the same request once for specific return codes.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class DgCmdRole extends DgCmdBase {
    protected final static Logger LOGGER = Logger.getLogger(DgCmdRole.class.getName());

    public DgCmdRole(ScriptRunnerContext scriptCtx, Connection sqlConn) {
        super(scriptCtx, sqlConn);
    }

    /**
     * A positive wait first sends a session-drain switchover carrying the wait time (the wait flag
     * when no time is given) as its time, then sends the plain switchover; status stays 0 on every
     * path shown, so the plain switchover always follows the drain request.
     */
    public void runSwitchover(String dbun, int wait, int wait_time) {
        if (!checkConnection())
            return;
        int objid = DgDBUtils.getObjectIdMember(sqlConn, dbun);
        if (objid == 0) {
            printOraError(DgStatus.DMON_ERROR_NOTMEMBER);
            return;
        }

        try {
            DgStatus out = null;
            int status = 0;
            DgConfig dgConfig = DgConfig.readConfig(sqlConn);

            // wait
            if (wait > 0) {
                if (wait_time > 0) {
                    scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.17143"), wait_time));
                } else {
                    scriptCtx.write(Messages.getString("DGCmd.17142"));
                }
                ctxFlush();
                // The drain time is wait_time when positive, else the wait flag itself: wait=1,
                // wait_time=30 gives time="30", while wait=1, wait_time=0 gives time="1".
                String indoc = String.format("<DO_CONTROL version=\"%s\"> <DO_MOVE type=\"Switchover\" site_id=\"%d\" level=\"session-drain\" time=\"%d\"/></DO_CONTROL>",
                        DgConstants.CURRENT_VERSION_STR, objid, wait_time > 0 ? wait_time : wait);
                LOGGER.info("indoc: " + indoc);
                out = sendAnalyz(dgConfig, indoc, null);
                // Only a severity-0 session-drain code produces a message here; any other result
                // of the drain request is not reported.
                if (out.severity == 0 && out.dmonError == DgStatus.DMON_ERROR_SESSION_DRAIN) {
                    scriptCtx.write(Messages.getString("DGCmd.17391"));
                    status = 0;
                }
            }

            // Read before the move so that the failure message can name the database that was
            // primary when the switchover was requested.
            String old_primary = DgDBUtils.queryPrimary(sqlConn);

            if (status == 0) {
                String indoc = String.format("<DO_CONTROL version=\"%s\"> <DO_MOVE type=\"Switchover\" site_id=\"%d\"/></DO_CONTROL>",
                        DgConstants.CURRENT_VERSION_STR, objid);
                LOGGER.info("indoc: " + indoc);
                // The plain switchover, unlike the drain request, is sent with IGNORE_SESSION as
                // the third argument.
                out = sendAnalyz(dgConfig, indoc, DgConstants.IGNORE_SESSION);
                // A severity-0 redirect code triggers exactly one resend of the same request; the
                // second result is judged as it stands, even if it is another redirect.
                if (out.severity == 0 && out.dmonError == DgStatus.DMON_ERROR_REDIRECT) {
                    scriptCtx.write(Messages.getString("DGCmd.17392"));
                    out = sendAnalyz(dgConfig, indoc, DgConstants.IGNORE_SESSION);
                }

                // A restart code still counts as success, so the member name and the completion
                // message are written.
                if (out.severity == 0 && (out.dmonError == 0 || out.dmonError == DgStatus.DMON_ERROR_RESTART)) {
                    scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16941"), dbun));
                    scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.17467"), "Switchover"));
                } else {
                    scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16948"), old_primary));
                    if (out.severity != 0)
                        printOraError(out.severity);
                    else if (out.dmonError != 0)
                        printOraError(out.dmonError);
                }
            }
        } catch (SQLException ex) {
            // An SQLException raised anywhere in the try block is printed here instead of reaching
            // the caller.
            printException(ex);
        }
    }

    /**
     * An IMMEDIATE fo_type asks for an immediate failover; COMPLETE or none asks for a graceful
     * (complete) one. Unlike the other commands, no connection check is made first.
     */
    public void runFailover(String dbun, String fo_type) {
        int objid = DgDBUtils.getObjectIdMember(sqlConn, dbun);
        if (objid == 0) {
            printOraError(DgStatus.DMON_ERROR_NOTMEMBER);
            return;
        }

        DgStatus out;
        DgConfig dgConfig = DgConfig.readConfig(sqlConn);

        // The level is immediate only for a case-insensitive match of "immediate"; null or any
        // other text, for example "COMPLETE" or a misspelling, yields graceful.
        String indoc = String.format("<DO_CONTROL version=\"%s\"><DO_MOVE type=\"Failover\" site_id=\"%d\" level=\"%s\"/></DO_CONTROL>",
                DgConstants.CURRENT_VERSION_STR, objid, "immediate".equalsIgnoreCase(fo_type) ? "immediate" : "graceful");
        // The start message is written and flushed before the request is sent.
        scriptCtx.write(Messages.getString("DGCmd.16950"));
        ctxFlush();
        LOGGER.info("indoc: " + indoc);
        // Failover is sent once with IGNORE_SESSION and has no resend path; as in switchover, a
        // restart code counts as success.
        out = sendAnalyz(dgConfig, indoc, DgConstants.IGNORE_SESSION);
        if (out.severity == 0 && (out.dmonError == 0 || out.dmonError == DgStatus.DMON_ERROR_RESTART)) {
            scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16944"), dbun));
        } else {
            scriptCtx.write(Messages.getString("DGCmd.16951"));
            if (out.severity != 0)
                printOraError(out.severity);
            else if (out.dmonError != 0)
                printOraError(out.dmonError);
        }
    }

    /**
     * Re-enables a member by sending a Reinst-Enable command with args "manual" after the usual
     * connection and member checks.
     */
    public void runReinstate(String dbun) {
        if (!checkConnection())
            return;
        int objid = DgDBUtils.getObjectIdMember(sqlConn, dbun);
        if (objid == 0) {
            printOraError(DgStatus.DMON_ERROR_NOTMEMBER);
            return;
        }

        DgStatus out;
        DgConfig dgConfig = DgConfig.readConfig(sqlConn);
        DgConfig.readConfig(sqlConn);
        scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16980"), dbun));
        String indoc = String.format("<DO_CONTROL version=\"%s\"><DO_COMMAND type=\"Reinst-Enable\" object_id=\"%d\" args=\"%s\"/></DO_CONTROL>",
                DgConstants.CURRENT_VERSION_STR, objid, "manual");
        LOGGER.info("indoc: " + indoc);
        out = sendAnalyz(dgConfig, indoc, null);
        // A severity-0 shutdown or restart code writes a notice and resends the identical request
        // once.
        if (out.severity == 0 && (out.dmonError == DgStatus.DMON_ERROR_SHUTDOWN || out.dmonError == DgStatus.DMON_ERROR_RESTART)) {
            scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16982"), dbun));
            out = sendAnalyz(dgConfig, indoc, null);
        }

        if (out.severity == 0 && out.dmonError == 0) {
            scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16984"), dbun));
        } else if (out.severity == 0 && out.dmonError == DgStatus.DMON_ERROR_REINSTINPROG) {
            scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.17283"), dbun));
        } else if (out.severity != 0 || !((out.dmonError == DgStatus.DMON_ERROR_SHUTDOWN) || (out.dmonError == DgStatus.DMON_ERROR_RESTART))) {
            scriptCtx.write(MessageFormat.format(Messages.getString("DGCmd.16986"), dbun));
            if (out.severity != 0)
                printOraError(out.severity);
            else if (out.dmonError != 0)
                printOraError(out.dmonError);
        }
    }

}
