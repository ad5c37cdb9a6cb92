/*
 * Confirms that the local host can run commands over SSH on every remote host listed in the
 * metadata cache by running `date` on each one. Each host gets its connection from RCVContext with
 * this check's logger. A non-zero exit puts the host in the failed list, and SshPasswordExpired
 * puts it in the expired list. Other exceptions are not caught. An empty host list, or a list
 * where every host succeeds, gives PASS. Otherwise the result is FAIL with up to two SSH_FAILED
 * messages, the expired part first.
 */
package oracle.dbtools.extension.rcv.check.health;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.SshPasswordExpired;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;

public class SshEquivalencyCheck extends Check {
    private static final String NAME = "SSH Equivalency Check";
    private Connection conn;
    public SshEquivalencyCheck(Connection conn) {
        super(conn, NAME, CheckId.SSH_EQUIVALENCY_CHECK, true);
        this.conn = conn;
    }

    @Override
    public CheckResult run() {
        WorkflowLogger logger = this.getLogger();
        List<String> remoteHosts = RCVCommandBase.getDatabase(conn).getDatabaseMetadataCache().getRemoteHostNames();
        String localHost = RCVContext.getLocalHost();
        SshHelper sshConnection;
        List<String> expiredNodes = new ArrayList<>();
        List<String> failedNodes = new ArrayList<>();
        for (String remoteHost : remoteHosts) {
            // A connection is requested per host, so one unreachable node does not stop the loop
            // from testing the rest.
            sshConnection = RCVContext.getSshConnection(remoteHost, logger.getLogger());
            try {
                SystemCommand.ExecutionResult remoteResult = sshConnection.executeCommand("date"); // Make sure the ssh equivalency works on remote host / all nodes
                if (remoteResult.getReturnCode() != 0) {
                    // Output is logged only for hosts whose command failed, and the failed-host
                    // message below refers the user to that log.
                    logger.log(Level.FINE, remoteResult.getOutput());
                    failedNodes.add(remoteHost);
                }
            } catch (SshPasswordExpired e) {
                // Expired passwords are kept apart because their message explains the expiry
                // instead of pointing to the log.
                expiredNodes.add(remoteHost);
            }
        }

        if (failedNodes.isEmpty() && expiredNodes.isEmpty()) {
            return new CheckResult(CheckResult.Status.PASS, CheckMessages.get("SSH_OK"));
        } else {
            // The two parts are concatenated with no separator. With expired [nodeA] and failed
            // [nodeB], the two formatted texts sit back to back.
            String msg = "";

            if (!expiredNodes.isEmpty()) {
                msg += CheckMessages.format("SSH_FAILED", localHost, expiredNodes,
                    CheckMessages.format("EXPIRED_SSH_PASSWORD", expiredNodes));
            }

            if (!failedNodes.isEmpty()) {
                // The failed-host part adds the log file location, where the FINE output of each
                // failed command was written.
                msg += CheckMessages.format("SSH_FAILED", localHost, failedNodes,
                    RcvMessages.format("SEE_LOG", logger.getLogFile()));
            }

            return new CheckResult(CheckResult.Status.FAIL, msg);
        }
    }
}
