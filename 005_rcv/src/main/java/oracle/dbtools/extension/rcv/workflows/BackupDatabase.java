/*
 * Starts an on-demand level 0 or level 1 database backup. The builder binds the workflow to a
 * connection, either the one given or one looked up by the DB_UNIQUE_NAME option, and takes the
 * level from the command. run() checks the encryption wallet, sets the matching RMAN backup flag
 * through ConfigureRMAN, then submits a background FetchTask. When that task returns an id, run
 * reports it to the user.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.onboarding.EncryptionWalletCheck;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class BackupDatabase extends ProtectedDatabaseWorkflow<Void> {
    public static boolean REQUIRES_CONNECTION = false;

    /**
     * Defaults to 1; the level setter rejects anything but 0 or 1.
     */
    private int level = 1;

    private BackupDatabase(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.BACKUP_DATABASE, conn, ctx);
    }

    private BackupDatabase(String dbUniqueName, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.BACKUP_DATABASE, dbUniqueName, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {

        private BackupDatabase backupDatabase;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);

            // A null connection selects the constructor with a null database unique name, which
            // build rejects for parsed commands.
            if (conn == null) {
                backupDatabase = new BackupDatabase((String) null, context);
            } else {
                backupDatabase = new BackupDatabase(conn, context);
            }
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);

            if (conn == null) {
                backupDatabase = new BackupDatabase((String) null, context);
            } else {
                backupDatabase = new BackupDatabase(conn, context);
            }
        }

        /**
         * Any value other than 0 or 1 throws an invalid-option error before the field changes.
         */
        public Builder level(int level) {
            if (level != 0 && level != 1) {
                throw Result.invalidOptionException("level must be 0 or 1");
            }

            this.backupDatabase.level = level;
            return this;
        }

        @Override
        public BackupDatabase build() {
            ParsedCommand command = getParsedCommand();
            // Without a parsed command the instance is returned as configured, with no database
            // name check.
            if (command != null) {
                String dbUniqueName = (String) command
                        .getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);

                // A named database replaces the instance with one bound to its connection,
                // carrying over only the context. A level set earlier through level() is lost, but
                // the command's level is applied below.
                if (dbUniqueName != null) {
                    Optional<Connection> connOptional = RCVCommandBase
                            .getConnection(dbUniqueName);

                    // No connection: a null OCID in the protected database cache means the
                    // database is not onboarded, otherwise the connection itself failed.
                    if (!connOptional.isPresent()) {
                        if (FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache()
                                .getOcid() == null) {
                            throw new FleetAgentException(
                                    ErrorCode.PD_DB_NOT_ONBOARDED,
                                    RcvMessages.format("PD_DB_NOT_ONBOARDED", dbUniqueName));
                        }

                        throw Result.missingOptionException(RcvMessages.get("CONNECTION_FAILED"));
                    }

                    backupDatabase = new BackupDatabase(connOptional.get(),
                            backupDatabase.getContext());
                }

                if (backupDatabase.getDbUniqueName() == null) {
                    throw Result.missingOptionException(
                            RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION",
                                    RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
                }

                // The LEVEL option is used as given, without the 0-or-1 check the setter applies;
                // when absent, level resets to 1.
                if (command.getOptionValue(RCVOptions.Options.LEVEL) != null) {
                    backupDatabase.level = (Integer) command.getOptionValue(RCVOptions.Options.LEVEL);
                } else {
                    backupDatabase.level = 1;
                }
            }

            return backupDatabase;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.info(RcvMessages.format("LOG_FILE", logger.getLogFile()));
        initState();
        EncryptionWalletCheck walletCheck = new EncryptionWalletCheck(getConnection());
        walletCheck.setLogger(getQuietLogger());
        CheckResult checkResult = walletCheck.run();
        // A failed wallet check stops the backup before any RMAN setting changes; its action plan
        // goes only to the FINE log.
        if (checkResult.getStatus().equals(CheckResult.Status.FAIL)) {
            if (checkResult.getActionPlan() != null) {
                logger.log(Level.FINE, checkResult.getActionPlan());
            }
            throw Result.precheckError(checkResult.getMessage());
        }
        // The backup flag is set before the task is submitted, and each step runs under its own
        // lock.
        setBackupFlag();
        takeBackup();
        return null;
    }

    private void setBackupFlag() {
        getLogger();
        // Level 0 sets backup_level_zero_database and level 1 sets backup_level_one_database, both
        // to true.
        String configName = level == 0 ? "backup_level_zero_database" : "backup_level_one_database";
        String configValue = "true";
        ConfigureRMAN configureRMANWorkflow = new ConfigureRMAN.Builder(getConnection(), getContext(), configName, configValue)
                .fetchLatestConfig(true)
                .build();
        configureRMANWorkflow.setLogger(getQuietLogger());
        configureRMANWorkflow.runWithLock();
    }

    private void takeBackup() {
        Connection conn = getConnection();
        // Submitted as an unscheduled background task; unlike the flag update, it does not ask for
        // the latest config.
        FetchTask fetchTask = new FetchTask.Builder(conn, getContext())
                .fetchLatestConfig(false)
                .scheduled(false)
                .runInBackground(true)
                .build();
        fetchTask.setLogger(getQuietLogger());
        fetchTask.runWithLock();
        // With no task id nothing is reported, and run still completes normally.
        if (fetchTask.getTaskId() != null) {
            getLogger().info(RcvMessages.format("BACKUP_SUBMITTED", getDbUniqueName(),
                            RCVCommand.SubCommand.SHOW_TASK.toString().toLowerCase(), String.valueOf(fetchTask.getTaskId())));
        }
    }
}
