/*
 * Lists the names that RunChecks accepts: either every check group, or every check id in
 * Group.ALL, each lowercased, followed by a sample run-checks command to copy. The Builder sets
 * listGroups from a flag or from listGroups(), and run() only writes to the logger. The check
 * lists come from CheckRegistry and the group list from the Group enum.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckRegistry;
import oracle.dbtools.extension.rcv.check.Group;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ShowChecks extends Workflow<Void> {

    private boolean listGroups;
    /**
     * Taken once while the object is built, so later logger changes made through the superclass do
     * not reach run().
     */
    private WorkflowLogger logger = getLogger();

    private ShowChecks(Connection conn, ScriptRunnerContext context) {
        super(RCVCommand.SubCommand.SHOW_CHECKS, conn, context);
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private ShowChecks showChecks;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.showChecks = new ShowChecks(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            this.showChecks = new ShowChecks(conn, context);
        }

        /**
         * Gives programmatic callers the choice; build() replaces it with the GROUP flag only when
         * a parsed command is present.
         */
        public Builder listGroups(boolean listGroups) {
            this.showChecks.listGroups = listGroups;
            return this;
        }

        @Override
        public ShowChecks build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                // Here GROUP is read as a plain flag, while RunChecks reads the same option as a
                // value holding the group name.
                this.showChecks.listGroups = command.isFlagSet(RCVOptions.Options.GROUP);
            }

            return this.showChecks;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        if (this.listGroups) {
            logger.log(Level.INFO, "Below is a list of groups of checks you can run:");
            // Every Group constant is listed, ALL included, in declaration order and lowercased,
            // matching the case-insensitive lookup in RunChecks.
            for (Group group : Group.values()) {
                logger.log(Level.INFO, "\t" + group.toString().toLowerCase());
            }

            // The hint is produced by RCVCommand's toString with a placeholder value, so it
            // follows the current command syntax.
            String msg = String.format(
                "You can run any of the checks from the list above by executing: %s",
                new RCVCommand(RCVCommand.SubCommand.RUN_CHECKS).addOption(RCVOptions.Options.GROUP, "<group_name>").toString()
            );
            logger.log(Level.INFO, msg);
        }
        else {
            List<CheckId> checkIds = CheckRegistry.getCheckIds(Group.ALL);
            // If the registry has no list for Group.ALL, nothing is printed at all, not even the
            // heading.
            if (checkIds != null) {
                logger.log(Level.INFO, "Below is a list of checks you can run:");
                for (CheckId id : checkIds) {
                    logger.log(Level.INFO, "\t" + id.toString().toLowerCase());
                }

                String msg = String.format(
                    "You can run any of the checks from the list above by executing: %s",
                    new RCVCommand(RCVCommand.SubCommand.RUN_CHECKS).addOption(RCVOptions.Options.NAME, "<check_name>").toString()
                );
                logger.log(Level.INFO, msg);
            }
        }
    
        return null;
    }

}
