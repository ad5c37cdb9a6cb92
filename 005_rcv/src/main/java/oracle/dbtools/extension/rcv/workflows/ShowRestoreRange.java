/*
 * Prints the restore range of a protected database: the time windows it can be restored to, with
 * any keep-backup restore point name. The Builder targets either the connected database or the one
 * named by the db unique name option, and it refuses to build from a command when neither gives a
 * name. run() opens a fleet engine connection for that name and takes the database's own
 * db_unique_name from ra_user_database. It then lists the ra_restore_range rows for that database
 * in low_time order as a fixed-width table through the workflow logger.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ShowRestoreRange extends ProtectedDatabaseWorkflow<Void> {
    private static final String DB_UNIQUE_NAME = "DB Unique Name";
    private static final String LOW_TIME = "Low Time";
    private static final String HIGH_TIME = "High Time";
    private static final String RESTORE_POINT_NAME = "Restore Point Name";
    public static boolean REQUIRES_CONNECTION = false;

    private ShowRestoreRange(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_RESTORE_RANGE, conn, ctx);
    }

    private ShowRestoreRange(String dbUniqueName, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_RESTORE_RANGE, dbUniqueName, ctx);
    }

    public static class Builder extends Workflow.Builder<ShowRestoreRange.Builder> {
        private ShowRestoreRange showRestoreRange;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            // With no connection the workflow starts without a db unique name, so build() must get
            // one from the command.
            if(conn == null) {
                showRestoreRange = new ShowRestoreRange((String) null, context);
            }
            else{
                showRestoreRange = new ShowRestoreRange(conn, context);
            }

        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            if (conn == null) {
                showRestoreRange = new ShowRestoreRange((String) null, context);
            } else {
                showRestoreRange = new ShowRestoreRange(conn, context);
            }
        }


        @Override
        public ShowRestoreRange build() {
            String dbUniqueName = null;
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                dbUniqueName = (String) command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
                // A name given on the command replaces the connection-based workflow with a new
                // name-based one, carrying over only the context.
                if (dbUniqueName != null) {
                    showRestoreRange = new ShowRestoreRange(dbUniqueName, showRestoreRange.getContext());
                }

                // Checked only for parsed commands; a workflow built without a command is returned
                // even when its name is null.
                if (showRestoreRange.getDbUniqueName() == null) {
                    throw Result.missingOptionException(RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION", RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
                }
            }
            return showRestoreRange;
        }

        @Override
        public ShowRestoreRange.Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.log(Level.INFO, "Log file: " + logger.getLogFile());
        String dbUniqueName = getDbUniqueName();

        String WHO_AM_I = "select tenant_name, db_unique_name FROM ra_user_database";
        String GET_RESTORE_RANGE = "select low_time, high_time, keepbkp_rspname from ra_restore_range where upper(db_unique_name) = ? order by low_time";

        try (Connection fleetEngineConnection = FleetEngine.getEngineConnection(dbUniqueName)) {
            try (ResultSet rs = DBUtil.getInstance(fleetEngineConnection).executeOracleQuery(WHO_AM_I, null)) {
                if (rs != null) {
                    // The last row read supplies the name used by the restore range query; if no
                    // rows come back, the name passed in is kept.
                    while (rs.next()) {
                        dbUniqueName = rs.getString("db_unique_name");
                    }
                }
            }

          // Matching ignores case because the stored name and the parameter are both upper-cased.
          try (ResultSet rs = DBUtil.getInstance(fleetEngineConnection).executeQuery(GET_RESTORE_RANGE, List.of(dbUniqueName.toUpperCase()))) {
                if (rs != null) {
                    int rows = 0;
                    boolean printHeader = true;
                    int columnWidth = 30;
                    // With a column width of 30, padding1 is 30 - 8 = 22 and padding2 is 30 - 9 =
                    // 21, so each line is formatted as %-22s | %-21s | %-30s. Math.max keeps a
                    // width of at least 1 if a label were longer than 30.
                    int padding1 = Math.max(columnWidth - LOW_TIME.length(), 1);
                    int padding2 = Math.max(columnWidth - HIGH_TIME.length(), 1);

                    while (rs.next()) {
                        rows += 1;
                        String lowTime = rs.getString("low_time");
                        String highTime = rs.getString("high_time");
                        String rspname = rs.getString("keepbkp_rspname");

                        // The name line, header and 90-dash rule are written once, just before the
                        // first row, so an empty result prints only the not-found message.
                        if (printHeader) {
                            logger.info(DB_UNIQUE_NAME + ": " + dbUniqueName);
                            String header = String.format("%-" + padding1 + "s | %-" + padding2 + "s | %-30s", LOW_TIME, HIGH_TIME, RESTORE_POINT_NAME);
                            logger.log(Level.INFO, header);
                            logger.log(Level.INFO, "-".repeat(columnWidth * 3));
                            printHeader = false;
                        }

                        // A range with no restore point shows an empty third column instead of the
                        // text null.
                        rspname = (rspname == null) ? "" : rspname;
                        String row = String.format("%-" + padding1 + "s | %-" + padding2 + "s | %-30s", lowTime, highTime, rspname);
                        logger.info(row);
                    }
                    if (rows == 0) {
                        logger.info("No restore range found for " + dbUniqueName +  ". Please verify if backups are running.");
                    }
                } else {
                    logger.log(Level.INFO, "No restore range found.");
                }
            }
        } catch (SQLException e) {
            // The SQL message goes to the log at FINE level, and the exception is rethrown wrapped
            // as a database error result.
            logger.log(Level.FINE, e.getMessage());
            throw Result.databaseSqlException("Failed to get restore range", e);
        }
        return null;
    }
}
