/*
 * Housekeeping for logs. It prunes per-subcommand and per-check log files in the global logs
 * directory and in every database's log directory. It then zips old task logs and task RMAN
 * scripts for every database directory under the databases directory. A failed zip is logged at
 * FINE and the loop moves on to the next database.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.logging.LogCleaner;
import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class RemoveOldLogs extends Workflow<Void> {
    private RemoveOldLogs(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.REMOVE_LOG, conn, ctx);
    }

    private void cleanCommandLogs(String logsDirectory) {
        // Clean the logs for SQLCL commands.
        for (RCVCommand.SubCommand subCommand : RCVCommand.SubCommand.values()) {
            // The file prefix is the subcommand's string form lowercased with each whitespace run
            // turned into one underscore, so "remove log" becomes "remove_log"; the same limit of
            // 10 is passed for commands and checks.
            LogCleaner.cleanLogFiles(logsDirectory, subCommand.toString().toLowerCase().replaceAll("\\s+", "_"), 10);
        }
        // Clean the logs for the checks.
        for (CheckId check : CheckId.values()) {
            LogCleaner.cleanLogFiles(logsDirectory, check.name().toLowerCase(), 10);
        }
    }

    public static class Builder extends Workflow.Builder<RemoveOldLogs.Builder> {

        private RemoveOldLogs removeOldLogs;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            removeOldLogs = new RemoveOldLogs(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            removeOldLogs = new RemoveOldLogs(conn, context);
        }

        @Override
        public RemoveOldLogs build() {
            // Takes no options from the parsed command; both constructors produce the same
            // workflow.
            return removeOldLogs;
        }

        @Override
        public RemoveOldLogs.Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());
        cleanCommandLogs(LogManager.getLogsDirectory());
        String dbsDirectory = RCVCommandBase.getDatabasesDirectory();
        File directory = new File(dbsDirectory);
        // listFiles returns null when the path is not a readable directory, and then no database
        // is processed; each subdirectory name is taken as a database unique name.
        File[] subdirectories = directory.listFiles(File::isDirectory);

        if (subdirectories != null) {
            for (File subdirectory : subdirectories) {
                String dbUniqueName = subdirectory.getName();
                FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
                String logsDirectory = RCVCommandBase.getLogDirectory(dbUniqueName);
                cleanCommandLogs(logsDirectory);
                String taskLogsDirectory = fleetAgentContext.getTaskLogsDirectory();

                // Pattern yyyyMMdd.HHmmss, computed once per database, so its logs zip and its
                // scripts zip share one timestamp.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss");
                LocalDateTime now = LocalDateTime.now();
                String formattedTime = now.format(formatter);
                String zip = String.join(File.separator, taskLogsDirectory, "task_logs." + formattedTime + ".zip");
                try {
                    LogCleaner.compressLogs(taskLogsDirectory, "task", 100, zip);
                } catch (IOException e) {
                    logger.getLogger().log(Level.FINE, "Failed to zip up old task logs.", e);
                }

                // Also clean up the task scripts stored in the scripts directory
                String rmanScriptsDirectory = fleetAgentContext.getScriptsDirectory();
                zip = String.join(File.separator, rmanScriptsDirectory, "task_scripts." + formattedTime + ".zip");
                try {
                    // Same compression as the task logs, but with the extra "rman" argument and
                    // the scripts directory as both source and destination.
                    LogCleaner.compressLogs(rmanScriptsDirectory, "task", "rman", 100, zip);
                } catch (IOException e) {
                    logger.getLogger().log(Level.FINE, "Failed to zip up old task scripts.", e);
                }

            }
        }
        return null;
    }
}
