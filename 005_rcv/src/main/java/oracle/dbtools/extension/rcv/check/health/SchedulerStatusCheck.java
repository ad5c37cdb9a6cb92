/*
 * Checks that the SQLcl scheduler daemon is running on the local node and on each node in the
 * metadata cache's SSH connection list. The path to the sql launcher comes from the SQL_HOME
 * environment variable, or from the Oracle home when that variable is unset. That locally resolved
 * path is then used for the remote nodes too. Failing host names are collected across all nodes,
 * and the result is PASS only when no node fails. Otherwise it is FAIL, listing the hosts and
 * giving the start command.
 */
package oracle.dbtools.extension.rcv.check.health;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

public class SchedulerStatusCheck extends Check {
    public static final String NAME = "Scheduler Status";
    private WorkflowLogger logger;
    private Connection conn;

    public SchedulerStatusCheck(Connection conn) {
        super(conn, NAME, CheckId.SCHEDULER_STATUS);
        this.conn = conn;
        logger = this.getLogger();
    }
    @Override
    public CheckResult run() {
        List<SshHelper> sshConnections = RCVCommandBase.getDatabase(conn).getDatabaseMetadataCache().getSshConnections();
        List<String> failedNodes = new ArrayList<>();
        // Example: SQL_HOME=/opt/sqlcl gives /opt/sqlcl/bin/sql, and with SQL_HOME unset the same
        // suffix is appended to the Oracle home.
        String sqlclHome = System.getenv("SQL_HOME");
        if (sqlclHome == null) {
            sqlclHome = RCVCommandBase.getOracleHome();
        }
        String sqlPath = String.join(File.separator, sqlclHome, "bin", "sql");

        // Check local node
        List<String> daemonStatusArgs = List.of(sqlPath, "-daemon", "status");
        // The local command is run as an argument list, so each part reaches the process as a
        // separate argument.
        SystemCommand.ExecutionResult statusResult = new SystemCommand()
            .logger(this.logger.getLogger())
            .run(daemonStatusArgs);
        logger.log(Level.FINE, statusResult.getOutput());
        if (!isDaemonRunning(statusResult)) {
            // The local node is recorded under the name RCVContext reports, which keeps it
            // consistent with the remote host names in the message.
            failedNodes.add(RCVContext.getLocalHost());
        }

        // Check remote nodes
        for (SshHelper sshConnection : sshConnections) {
            // Remote commands are built as one space-joined string because executeCommand takes a
            // single command line.
            String remoteCommand = String.join(" ", sqlPath, "-daemon", "status");
            String remoteHost = sshConnection.getHost();
            statusResult = sshConnection.executeCommand(remoteCommand);
            // Each remote output is prefixed with its host, so the FINE log shows which node said
            // what.
            logger.log(Level.FINE, remoteHost + ": " + statusResult.getOutput());
            if (!isDaemonRunning(statusResult)) {
                failedNodes.add(remoteHost);
            }
        }

        if (failedNodes.isEmpty()) {
            return new CheckResult(CheckResult.Status.PASS, "Scheduler daemon is running.");
        } else {
            // Example: with node1 and node2 failing, the message ends in "node1, node2".
            String message = "Scheduler daemon is not running on the following nodes: " + String.join(", ", failedNodes);
            return new CheckResult(CheckResult.Status.FAIL, message, "Please start the scheduler on these nodes to protect "
                + "your database by running: sql -daemon start");
        }
    }
    /**
     * True only when the exit code is 0 and the output contains "daemon is running" in any case.
     * For example, exit 0 with "Daemon is not running" does not contain that phrase, so it returns
     * false.
     */
    private boolean isDaemonRunning(SystemCommand.ExecutionResult executionResult) {
        if (executionResult.getReturnCode() == 0) {
            String output = executionResult.getOutput();
            if (!output.toLowerCase().contains("daemon is running")) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
}
