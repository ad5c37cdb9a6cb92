/*
 * Runs a check on the local node and then on every remote host of the database, collecting one
 * CheckResult per host name. Each remote host is reached over SSH and given a RUN_CHECKS command
 * for the same check, and the text output is parsed for a status line and a details line. Before
 * the remote loop, the sysbackup user setup runs once and the named connection is copied to each
 * host. aggregateResults then collapses the per-host map into one result.
 */
package oracle.dbtools.extension.rcv.check;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.exceptions.SftpFileCopyException;
import oracle.dbtools.extension.rcv.exceptions.SshPasswordExpired;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.workflows.AddSysbackupUser;
import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class ClusterWideCheck {
    private Check check;
    /**
     * Alternation built from the Status enum names, so a new Status value automatically becomes
     * parseable in remote output.
     */
    private static final String statusPattern =
            String.join("|",
                    Arrays.stream(CheckResult.Status.values())
                            .map(Enum::name)
                            .toArray(String[]::new));

    /**
     * Matches a whole line ending in "Status:" plus one status name, with any prefix; since group
     * 1 can only be an enum name, the valueOf call below cannot fail.
     */
    private static final String checkStatusRegex = "^.*Status:\\s*(" + statusPattern + ")$";

    /**
     * Captures everything after "Details:" and any whitespace, to the end of the line.
     */
    private static final String checkDetailsRegex = "^.*Details:\\s*(.*)";

    private static final Pattern checkStatusPattern = Pattern.compile(checkStatusRegex);
    private static final Pattern checkDetailsPattern = Pattern.compile(checkDetailsRegex);

    public ClusterWideCheck(Check check){
        this.check = check;
    }

    /**
     * Returns a map keyed by host name; because it is a HashMap, the host order is not preserved.
     */
    public Map<String, CheckResult> run(Connection conn, ScriptRunnerContext ctx){
        String dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
        Database db = RCVCommandBase.getDatabase(conn);

        CheckId checkId = this.check.getId();
        Logger logger = this.check.getLogger().getLogger();

        // Run the check on the local node
        CheckResult localResult = this.check.run();

        HashMap<String, CheckResult> checkResults = new HashMap<>();
        checkResults.put(RCVContext.getLocalHost(), localResult);

        // Run the check on the remote nodes
        FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        // The connection name from the fleet context is what the remote command uses to connect on
        // each host.
        String connectionName = fleetAgentContext.getConnectionName();

        // The remote invocation names the check by its CheckId name and adds the LOCAL flag.
        RCVCommand rcvCommand = new RCVCommand(RCVCommand.SubCommand.RUN_CHECKS)
                .addOption(RCVOptions.Options.NAME, checkId.name())
                .addFlag(RCVOptions.Options.LOCAL);

        List<String> remoteHosts = db.getDatabaseMetadataCache().getRemoteHostNames();
        // Runs once before the loop, logging through the quiet logger, so every remote host sees
        // the same setup.
        AddSysbackupUser addSysbackupUser = new AddSysbackupUser.Builder(conn, ctx).build();
        addSysbackupUser.setLogger(this.check.getQuietLogger());
        addSysbackupUser.run();
        for (String remoteHost: remoteHosts){

            SshHelper sshHelper = RCVContext.getSshConnection(remoteHost, logger);

            try {
                NamedConnectionsManager.propagateSysbackupNamedConnectionToRemoteNodes(dbUniqueName, List.of(sshHelper));
            } catch (SshPasswordExpired e) {
                checkResults.put(remoteHost,
                        new CheckResult(CheckResult.Status.FAIL, CheckMessages.format("EXPIRED_SSH_PASSWORD", remoteHost)));
                continue;
            } catch (SftpFileCopyException e){
                // A failed copy is ignored; the check still runs on the node
            }

            SystemCommand.ExecutionResult result = sshHelper.executeRcvCommand(connectionName, rcvCommand);
            String output = result.getOutput();
            logger.log(Level.FINE, "Running check on " + remoteHost);
            logger.log(Level.FINE, output);

            // A nonzero exit code marks the host FAIL without looking at the output.
            if (result.getReturnCode() != 0){
                CheckResult checkResult = new CheckResult(CheckResult.Status.FAIL, "Failed to run check on node " + remoteHost);
                checkResults.put(remoteHost, checkResult);
            } else {
                CheckResult.Status checkStatus = null;
                String details = "";
                // If the check name is missing, indexOf returns -1 and parsing starts at the start
                // of the output.
                int i = output.indexOf(this.check.getName());
                // Skipping past the check name keeps status lines printed earlier from being read;
                // for example, output "x\nDB_STATUS\nStatus: PASS\nDetails: ok" yields PASS with
                // details "ok".
                String checkOutput = i < 0 ? output : output.substring(i+this.check.getName().length());
                String[] lines = checkOutput.split("\n");
                // Later matching lines overwrite earlier ones, so the last status line and last
                // details line win.
                for (String line: lines){
                    Matcher statusMatcher = checkStatusPattern.matcher(line);
                    Matcher detailsMatcher = checkDetailsPattern.matcher(line);

                    if (statusMatcher.matches()){
                        checkStatus = CheckResult.Status.valueOf(statusMatcher.group(1));
                    } else if (detailsMatcher.matches()) {
                        details = detailsMatcher.group(1);
                    }
                }

                // With no status line, output containing "fail" or "error" in any case marks the
                // host FAIL; otherwise no entry is added, so that host is left out of the map and
                // aggregateResults does not count it.
                if (checkStatus != null) {
                    checkResults.put(remoteHost, new CheckResult(checkStatus, details));
                } else {
                    output = output.toLowerCase();
                    if (output.contains("fail") || output.contains("error")){
                        checkResults.put(remoteHost, new CheckResult(CheckResult.Status.FAIL, "Failed to run check on node " + remoteHost));
                    }
                }
            }
        }

        return checkResults;
    }

    /**
     * A single entry is returned unchanged, keeping ALERT or SKIPPED as they are. With several
     * entries only FAIL counts: {a: PASS, b: ALERT} gives PASS, {a: PASS, b: FAIL} gives FAIL with
     * "Check failed on the following nodes: [b]". An empty map also gives PASS.
     */
    public static CheckResult aggregateResults(Map<String, CheckResult> checkResultMap){

        // If all checks have been run on a single node
        if (checkResultMap.size() == 1){
            return checkResultMap.values().iterator().next();
        } else {
            List<String> failedNoes = checkResultMap
                    .keySet()
                    .stream()
                    .filter(node -> checkResultMap.get(node).getStatus().equals(CheckResult.Status.FAIL))
                    .collect(Collectors.toList());

            if (failedNoes.isEmpty()){
                return new CheckResult(CheckResult.Status.PASS, "Check passed on all nodes.");
            } else {
                String msg = "Check failed on the following nodes: " + failedNoes.toString();
                return new CheckResult(CheckResult.Status.FAIL, msg);
            }
        }
    }
}
