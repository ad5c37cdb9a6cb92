/*
 * Runs health checks on a database, either one check by name, one group of checks, or all checks,
 * and returns each result keyed by check id. The Builder reads the name, group and local flag from
 * a parsed command and rejects a name and a group given together. run() resolves checks through
 * the CheckRegistry, runs each with runCheck, logs status, details and action plans, and reports
 * whether any check failed. A check marked for remote nodes runs on every cluster node through
 * ClusterWideCheck when the database is RAC and the run is not local-only, and the node results
 * are combined into one result.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckRegistry;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.ClusterWideCheck;
import oracle.dbtools.extension.rcv.check.Group;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class RunChecks extends ProtectedDatabaseWorkflow<Map<String, CheckResult>> {
    public static boolean REQUIRES_CONNECTION = true;

    // Parameters
    private boolean localOnly = false;
    private static final String MIN_DB_VERSION = "19.18";
    /**
     * Kept here as well as in the superclass because checks are generated with this connection and
     * cluster-wide runs need both it and ctx.
     */
    private Connection conn;
    private ScriptRunnerContext ctx;
    private String checkId;
    private Group checkGroup;

    private RunChecks(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.RUN_CHECKS, conn, ctx);
        this.conn = conn;
        this.ctx = ctx;
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private RunChecks runChecks;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.runChecks = new RunChecks(conn, context);
        }

        public Builder (Connection conn, ScriptRunnerContext context, String checkId) {
            super(conn, context);
            this.runChecks = new RunChecks(conn, context);
            this.runChecks.checkId = checkId;
        }

        public Builder (Connection conn, ScriptRunnerContext context, Group checkGroup) {
            super(conn, context);
            this.runChecks = new RunChecks(conn, context);
            this.runChecks.checkGroup = checkGroup;
        }

        public Builder localOnly() {
            this.runChecks.localOnly = true;
            return this;
        }

        /**
         * Rejects NAME and GROUP given together, because run() would use only the name and ignore
         * the group.
         */
        private static void checkOptions(ParsedCommand command) {
            if (command.getOptionValue(RCVOptions.Options.NAME) != null && command.getOptionValue(RCVOptions.Options.GROUP) != null) {
                throw Result.invalidOptionException(
                    RcvMessages.format(
                        "WF_INVALID_MUTUALLY_EXCLUSIVE2",
                        RCVOptions.Options.NAME.getName().toLowerCase(),
                        RCVOptions.Options.GROUP.getName().toLowerCase()
                    )
                );
            }
        }

        @Override
        public RunChecks build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                checkOptions(command);
                this.runChecks.checkId = (String) command.getOptionValue(RCVOptions.Options.NAME);
                if (command.getOptionValue(RCVOptions.Options.GROUP) != null) {
                    String group = (String) command.getOptionValue(RCVOptions.Options.GROUP);
                    // Group names are matched case-insensitively by uppercasing, so "all" maps to
                    // Group.ALL. A name that matches no constant makes valueOf throw
                    // IllegalArgumentException.
                    this.runChecks.checkGroup = Group.valueOf(group.toUpperCase());
                }
                this.runChecks.localOnly = command.isFlagSet(RCVOptions.Options.LOCAL);
            }

            return this.runChecks;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Map<String, CheckResult> run() {
        WorkflowLogger logger = getLogger();
        logger.log(Level.INFO, "Log file: " + logger.getLogFile());

        boolean ok;
        Map<String, CheckResult> results = new HashMap<>();
        // A single named check counts as passed for any status other than FAIL. An unknown name
        // throws instead of returning an empty map.
        if (checkId != null) {
            Check check = getCheck(checkId);
            if (check == null) {
                throw Result.chwInvalidCheckNameError(checkId);
            }
            CheckResult checkResult = runCheck(check);
            ok = !checkResult.getStatus().equals(CheckResult.Status.FAIL);
            results.put(checkId, checkResult);
        }
        else {
            // No name was given here, so getChecks uses the group, or Group.ALL when no group was
            // set; an empty list stops the run.
            List<Check> checks = getChecks();
            if (checks.isEmpty()) {
                throw Result.chwInvalidGroupNameError(checkId);
            }
            results = runChecks(checks);
            ok = allChecksPassed(results);
        }

        if (ok) {
            logger.log(Level.INFO, "All checks passed.");
        }
        else {
            logger.log(Level.INFO, "Some checks failed!");
        }

        return results;
    }

    public Check getCheck(CheckId checkId) {
        CheckRegistry.CheckBuilder checkBuilder = CheckRegistry.getCheckBuilder(checkId);
        if (checkBuilder != null) {
            return checkBuilder.generateCheck(this.conn);
        }
        return null;
    }

    /**
     * Lookup is case-insensitive. An unknown name returns null instead of throwing, so callers
     * must check for null.
     */
    public Check getCheck(String checkId) {
        try {
            CheckId checkIdEnum = CheckId.valueOf(checkId.toUpperCase());
            return getCheck(checkIdEnum);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Ids with no registered builder are skipped. A null id list from the registry gives an empty
     * list.
     */
    public List<Check> getChecks(Group checkGroup) {
        List<Check> checks = new ArrayList<>();
        List<CheckId> checkIds = CheckRegistry.getCheckIds(checkGroup);

        if (checkIds != null) {
            for (CheckId checkId : checkIds) {
                Check check = getCheck(checkId);
                if (check != null) {
                    checks.add(check);
                }
            }
        }

        return checks;
    }

    /**
     * The order of precedence is name, then group, then every check in Group.ALL.
     */
    public List<Check> getChecks() {
        List<Check> checks = new ArrayList<>();
        if (this.checkId != null) {
            Check check = getCheck(this.checkId);
            if (check != null) {
                checks.add(check);
            }
        }
        else if (this.checkGroup != null) {
            checks = getChecks(this.checkGroup);
        }
        else {
            checks = getChecks(Group.ALL);
        }
        return checks;
    }

    public CheckResult runCheck(Check check) {
        return runCheck(check, true);
    }

    /**
     * verbose only changes the log level from INFO to FINE; the checks run the same way.
     */
    public CheckResult runCheck(Check check, boolean verbose) {
        WorkflowLogger logger = getLogger();
        Level logLevel = verbose ? Level.INFO : Level.FINE;
        logger.log(logLevel, check.getName());
        check.setLogger(logger);
        CheckResult checkResult;
        // All three conditions must hold for a cluster-wide run; otherwise the check runs once on
        // this node through check.run().
        if (check.runOnRemoteNodes() && !this.localOnly && getDatabase().getDatabaseMetadataCache().isRAC()) {
            ClusterWideCheck clusterWideCheck = new ClusterWideCheck(check);
            Map<String, CheckResult> checkResultMap = clusterWideCheck.run(this.conn, this.ctx);
            checkResult = ClusterWideCheck.aggregateResults(checkResultMap);
            String[] nodes = checkResultMap.keySet().toArray(new String[0]);
            // With one node in the result map, only the aggregated result is logged, without a
            // host header.
            if (nodes.length == 1) {
                logCheckResult(checkResult, verbose);
            }
            else {
                for (int i = 0; i < nodes.length; i++) {
                    String node = nodes[i];
                    CheckResult nodeResult = checkResultMap.get(node);
                    logger.log(logLevel, "\tHost:        " + node);
                    logCheckResult(nodeResult, verbose);
                    // Draws a separator between node blocks but not after the last. For 3 nodes,
                    // separators follow i = 0 and 1 only.
                    if (i < checkResultMap.size() - 1) {
                        logger.log(logLevel, "\t-------------------------------------------");
                    }
                }
            }
        }
        else {
            checkResult = check.run();
            logCheckResult(checkResult, verbose);
        }

        return checkResult;
    }

    public Map<String, CheckResult> runChecks(List<Check> checks) {
        return runChecks(checks, true);
    }

    public Map<String, CheckResult> runChecks(List<Check> checks, boolean verbose) {
        WorkflowLogger logger = getLogger();
        Level logLevel = verbose ? Level.INFO : Level.FINE;
        Map<String, CheckResult> results = new HashMap<>();
        for (Check check : checks) {
            CheckResult res = runCheck(check, verbose);
            // Results are keyed by the check id's string form, so two checks with the same id
            // leave only the later result in the map.
            results.put(check.getId().toString(), res);
            logger.log(logLevel, "--------------------------------------------------");
        }

        return results;
    }
    
    private void logCheckResult(CheckResult checkResult, boolean verbose) {
        WorkflowLogger logger = getLogger();
        Level logLevel = verbose ? Level.INFO : Level.FINE;
        logger.log(logLevel, String.format("\tStatus:      " + checkResult.getStatus()));
        // Details and action plan are logged only for results that did not pass, and each only if
        // present.
        if (!checkResult.getStatus().equals(CheckResult.Status.PASS)) {
            if (checkResult.getMessage() != null) {
                logger.log(logLevel, "\tDetails:     " + checkResult.getMessage());
            }
            if (checkResult.getActionPlan() != null) {
                logger.log(logLevel, "\tAction Plan: " + checkResult.getActionPlan());
            }
        }
    }

    /**
     * Only FAIL counts as failure; an empty map returns true.
     */
    public static boolean allChecksPassed(Map<String, CheckResult> results) {
        for (String id : results.keySet()) {
            if (results.get(id).getStatus().equals(CheckResult.Status.FAIL)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isApplicable() {
        return true;
    }

}
