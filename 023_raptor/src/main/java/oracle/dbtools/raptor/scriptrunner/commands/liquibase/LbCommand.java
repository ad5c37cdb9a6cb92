/*
 * Runs the Liquibase command inside the script runner. handleEvent takes a parsed command, builds
 * an ActiveCommand and stores it in LbUtils's static state, sets up logging, writes a banner, and
 * then calls one CommandGenerator method chosen by the command id. Afterwards it reports success
 * or the error count, and writes the error log. The CommandGenerator methods and setupLogging read
 * the active command through LbUtils.getCommand(), so it must be set before they run. The finally
 * block clears it again. Help pages come from LBOptions.commandType, the same Type that createType
 * returns.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Optional;
import java.util.logging.Level;

import liquibase.exception.ChangeLogParseException;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.LiquibaseException;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.liquibase.core.ActiveCommand;
import oracle.dbtools.raptor.liquibase.core.CommandGenerator;
import oracle.dbtools.raptor.liquibase.exception.NoRollbackException;
import oracle.dbtools.raptor.liquibase.util.LbFileUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.util.Logger;

public class LbCommand extends ParsedCommandListener implements SQLCLService {

    /**
     * Platform line separator. All line breaks in this class's output use it, except the two
     * literal "\n" strings in the error branches.
     */
    private final static String LF = System.lineSeparator();

    /**
     * Reads its flags from LbUtils.getCommand(), so getActiveCommand must have run first. LOG
     * alone gives INFO logging, and LOG plus DEBUG gives FINEST. DEBUG without LOG configures
     * nothing. An IllegalArgumentException is swallowed so the command still runs. An IOException
     * propagates to the catch in handleEvent and aborts the command.
     */
    private static void setupLogging() throws IOException {
        try {
            if (LbUtils.getCommand().isFlagSet(LBOptions.Options.LOG)) {
                Level logLevel = Level.INFO;
                // add DEBUG statements if debug is enabled
                if (LbUtils.getCommand().isFlagSet(LBOptions.Options.DEBUG)) {
                    logLevel = Level.FINEST;
                }
                LbFileUtils.configureLogging(logLevel, LbFileUtils.getLogFile(false));
            }
        } catch (java.lang.IllegalArgumentException e) {
            // logging setup failures are ignored
        }
    }

    /**
     * Publishes the new ActiveCommand through LbUtils.setCommand so the static helpers can see it.
     * Any failure is rethrown as a CommandExecutionException that carries the root cause's message
     * and keeps the original exception as its cause.
     */
    private ActiveCommand getActiveCommand(Connection conn, ScriptRunnerContext ctx, ParsedCommand parsedCommand) throws CommandExecutionException {
        try {
            ActiveCommand ac = ActiveCommand.createActiveCommand(parsedCommand, ctx, conn);  
            LbUtils.setCommand(ac);
            return ac;
        } catch (Exception rx) {
            throw new CommandExecutionException(LbUtils.getRoot(rx).getMessage(), rx);
        }
    }

    /**
     * The keyword this listener answers to: "Liquibase".toUpperCase() yields "LIQUIBASE".
     */
    public String getCommand() {
        return "Liquibase".toUpperCase();
    }
        
    /**
     * Builds a fresh set of help pages on every call and looks up pagePath. The result is an empty
     * Optional when no page has that path.
     */
    public Optional<String> getHelp(ScriptRunnerContext ctx,String pagePath) {
        return createHelpPages(ctx).get(pagePath);
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    public String getDescription() {
        return Messages.getString("LB_EXTENTION_DESC");
    }

    /**
     * Pages are sorted alphabetically and colour-coded only when the context reports it is running
     * on the command line.
     */
    private HelpPages createHelpPages(ScriptRunnerContext ctx) {
        return
                new HelpPagesBuilder(ctx.getEnvironment())
            .alphaSort()
            .enableColorCode(ctx.isCommandLine() )
            .addHelpContainerFor( this )
            .addPages( new CommandPageAssemblers(LBOptions.commandType))
            .build();
    }

    /**
     * Returns the runtime class, so a subclass registers itself rather than LbCommand.
     */
    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return this.getClass();
    }

    @Override
    public String getExtensionDescription() {
        return Messages.getString("LB_EXTENTION_DESC");
    }

    @Override
    public String getExtensionName() {
        return "Liquibase";
    }

    @Override
    public String getExtensionVersion() {
        return Messages.getString("SQLclVersion.VERSION");
    }

    /**
     * Returns true after a normal run and also after a caught exception. In both cases the outcome
     * is reported through ctx rather than through the return value or a thrown exception.
     */
    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        LbUtils.getConfig().setContext(ctx);
        try {
            Id command = parsedCommand.getType().getId();
            String commandName = command.getName();
            // With no connection, no ActiveCommand is created in this call. LbUtils.getCommand()
            // then stays null, because the previous call's finally block cleared it. Only VERSION,
            // SHOW and SET skip checkConnection below.
            if (conn != null) {
                ActiveCommand ac = getActiveCommand(conn, ctx, parsedCommand);
                // The version option is set before setupLogging, and setupLogging must come after
                // the ActiveCommand exists because it reads its flags.
                ac.setOptionValue(LBOptions.Options.SQLCLVERSION, LbUtils.getSqlClVersion());
                setupLogging();
            }
            // Runs after the active command is created. The LiquibaseException lands in the catch
            // block's generic branch, which prints "An error has occurred:" followed by the
            // SYS_UNSUPPORTED text. An SQLException from getSchema() takes the same route.
            if (null != conn && "SYS".equals(conn.getSchema())) {
                // not supported when the logged in schema is SYS
                throw new LiquibaseException(Messages.getString("SYS_UNSUPPORTED"));
            }
            if (null != conn) {
                LbUtils.getCommand().setOptionValue(LBOptions.Options.IS_SCLCL, true);
            }
            // Sets a JVM-wide system property, keyed by the option's string form, on every run,
            // whether or not a connection is present.
            System.setProperty(LBOptions.Options.SQLCLVERSION.toString(), Messages.getString("SQLclVersion.VERSION"));
            // Clears the error counter before dispatch, so the count checked after dispatch covers
            // only this command.
            LbUtils.resetErrors();
            // The banner is prefixed with the SQL line-comment marker. The flush pushes it out
            // before a possibly long-running subcommand starts.
            ctx.write("--" + LbUtils.getBanner() + LF);
            flushBuffer();
            Logger.info(LbCommand.class, "Starting LB command: " + commandName);
            // Commands are matched by identity (==) against the LBOptions.Commands constants. Each
            // branch except VERSION, SHOW and SET calls checkConnection first. An unmatched id
            // writes COMMAND_ERROR and then still falls through to the success or error-count
            // report.
            if (command == LBOptions.Commands.CALCULATE_CHECKSUM) {
                LbUtils.checkConnection(conn);
                CommandGenerator.calculateCheckSumCommand();
            } else if (command == LBOptions.Commands.CLEAR_CHECKSUMS) {
                LbUtils.checkConnection(conn);
                CommandGenerator.clearCheckSumsCommand();
            } else if (command == LBOptions.Commands.VERSION) {
                ctx.write(LbUtils.getVersion());
            } else if (command == LBOptions.Commands.HISTORY) {
                LbUtils.checkConnection(conn);
                CommandGenerator.historyCommand();
            } else if (command == LBOptions.Commands.STATUS) {
                LbUtils.checkConnection(conn);
                CommandGenerator.statusCommand();
            } else if (command == LBOptions.Commands.VALIDATE) {
                LbUtils.checkConnection(conn);
                CommandGenerator.validateCommand();
            } else if (command == LBOptions.Commands.CHANGELOG_SYNC) {
                LbUtils.checkConnection(conn);
                CommandGenerator.changeLogSyncCommand();
            } else if (command == LBOptions.Commands.CHANGELOG_SYNC_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.changeLogSyncSqlCommand();
            } else if (command == LBOptions.Commands.CHANGELOG_SYNC_TO_TAG) {
                LbUtils.checkConnection(conn);
                CommandGenerator.changeLogSyncToTagCommand();
            } else if (command == LBOptions.Commands.CHANGELOG_SYNC_TO_TAG_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.changeLogSyncToTagSqlCommand();
            } else if (command == LBOptions.Commands.DATA) {
                LbUtils.checkConnection(conn);
                CommandGenerator.dataCommand();
            } else if (command == LBOptions.Commands.DIFF) {
                LbUtils.checkConnection(conn);
                CommandGenerator.diffCommand();
            } else if (command == LBOptions.Commands.DIFF_CHANGELOG) {
                LbUtils.checkConnection(conn);
                CommandGenerator.diffChangelogCommand();
            } else if (command == LBOptions.Commands.DB_DOC) {
                LbUtils.checkConnection(conn);
                CommandGenerator.dbDocCommand();
            } else if (command == LBOptions.Commands.FUTURE_ROLLBACK_COUNT_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.futureRollbackCountSqlCommand();
            } else if (command == LBOptions.Commands.FUTURE_ROLLBACK_FROM_TAG_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.futureRollbackTagSqlCommand();
            } else if (command == LBOptions.Commands.FUTURE_ROLLBACK_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.futureRollbackSqlCommand();
            } else if (command == LBOptions.Commands.GENERATE_CHANGELOG) {
                LbUtils.checkConnection(conn);
                CommandGenerator.generateChangelogCommand();
            } else if (command == LBOptions.Commands.GENERATE_CONTROLFILE) {
                LbUtils.checkConnection(conn);
                CommandGenerator.generateControlFileCommand();
            } else if (command == LBOptions.Commands.GENERATE_DB_OBJECT) {
                LbUtils.checkConnection(conn);
                // generateDbObjectCommand returns the value that is inserted into the
                // CHANGELOG_CREATED message.
                ctx.write(Messages.format("CHANGELOG_CREATED", CommandGenerator.generateDbObjectCommand()));
            } else if (command == LBOptions.Commands.GENERATE_APEX_OBJECT) {
                LbUtils.checkConnection(conn);
                ctx.write(CommandGenerator.generateApexObjectCommand(conn));
            } else if (command == LBOptions.Commands.GENERATE_ORDS_MODULE) {
                LbUtils.checkConnection(conn);
                // The ORDS generators print the created message only when they return a non-null,
                // non-empty result. Otherwise nothing extra is written.
                String result = CommandGenerator.generateOrdsModuleCommand();
                if(null != result && !result.isEmpty()) {
                    ctx.write(Messages.format("CHANGELOG_CREATED", result));
                }
            } else if (command == LBOptions.Commands.GENERATE_ORDS_SCHEMA) {
                LbUtils.checkConnection(conn);
                String result = CommandGenerator.generateOrdsSchemaCommand();
                if(null != result && !result.isEmpty()) {
                    ctx.write(Messages.format("CHANGELOG_CREATED", result));
                }
            } else if (command == LBOptions.Commands.GENERATE_SCHEMA) {
                LbUtils.checkConnection(conn);
                CommandGenerator.generateSchemaCommand();
                // The path reported is read back from the active command's CHANGELOG_FILE option
                // after generation.
                ctx.write(Messages.format("CHANGELOG_CREATED", LbUtils.getCommand().getOptionValue(LBOptions.Options.CHANGELOG_FILE).toString()));
            } else if (command == LBOptions.Commands.LIST_LOCKS) {
                LbUtils.checkConnection(conn);
                CommandGenerator.listLocksCommand();
            } else if (command == LBOptions.Commands.RELEASE_LOCKS) {
                LbUtils.checkConnection(conn);
                CommandGenerator.releaseLocksCommand();
            } else if (command == LBOptions.Commands.MARK_NEXT_CHANGESET_RAN) {
                LbUtils.checkConnection(conn);
                CommandGenerator.markNextChangesetRanCommand();
            } else if (command == LBOptions.Commands.MARK_NEXT_CHANGESET_RAN_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.markNextChangesetRanSqlCommand();
            } else if (command == LBOptions.Commands.ROLLBACK) {
                LbUtils.checkConnection(conn);
                CommandGenerator.rollbackCommand();
            } else if (command == LBOptions.Commands.ROLLBACK_COUNT) {
                LbUtils.checkConnection(conn);
                CommandGenerator.rollbackCountCommand();
            } else if (command == LBOptions.Commands.ROLLBACK_COUNT_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.rollbackCountSqlCommand();
            } else if (command == LBOptions.Commands.ROLLBACK_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.rollbackSqlCommand();
            } else if (command == LBOptions.Commands.ROLLBACK_TO_DATE) {
                LbUtils.checkConnection(conn);
                CommandGenerator.rollbackToDateCommand();
            } else if (command == LBOptions.Commands.ROLLBACK_TO_DATE_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.rollbackToDateSqlCommand();
            } else if (command == LBOptions.Commands.SHOW) {
                CommandGenerator.showCommand();
            } else if (command == LBOptions.Commands.SET) {
                // SET is the only subcommand handed the parsed command directly. The others read
                // their inputs from the active command in LbUtils.
                CommandGenerator.setCommand(parsedCommand);
            } else if (command == LBOptions.Commands.SNAPSHOT_REFERENCE) {
                LbUtils.checkConnection(conn);
                CommandGenerator.snapShotReferenceCommand();
            } else if (command == LBOptions.Commands.SNAPSHOT) {
                LbUtils.checkConnection(conn);
                CommandGenerator.snapShotCommand();
            } else if (command == LBOptions.Commands.TAG_EXISTS) {
                LbUtils.checkConnection(conn);
                CommandGenerator.tagExistsCommand();
            } else if (command == LBOptions.Commands.TAG) {
                LbUtils.checkConnection(conn);
                CommandGenerator.tagCommand();
            } else if (command == LBOptions.Commands.UNEXPECTED_CHANGESETS) {
                LbUtils.checkConnection(conn);
                CommandGenerator.unexpectedChangessetsCommand();
            } else if (command == LBOptions.Commands.UPDATE) {
                LbUtils.checkConnection(conn);
                CommandGenerator.updateCommand();
            } else if (command == LBOptions.Commands.UPDATE_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.updateSqlCommand();
            } else if (command == LBOptions.Commands.UPDATE_COUNT) {
                LbUtils.checkConnection(conn);
                CommandGenerator.updateCountCommand();
            } else if (command == LBOptions.Commands.UPDATE_COUNT_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.updateCountSqlCommand();
            } else if (command == LBOptions.Commands.UPDATE_TO_TAG) {
                LbUtils.checkConnection(conn);
                CommandGenerator.updateToTagCommand();
            } else if (command == LBOptions.Commands.UPDATE_TO_TAG_SQL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.updateToTagSqlCommand();
            } else if (command == LBOptions.Commands.UPDATE_TESTING_ROLLBACK) {
                LbUtils.checkConnection(conn);
                CommandGenerator.updateTestingRollbackCommand();
            } else if (command == LBOptions.Commands.DROP_ALL) {
                LbUtils.checkConnection(conn);
                CommandGenerator.dropAllCommand();
            } else {
                ctx.write(Messages.getString("COMMAND_ERROR"));
            }
            flushBuffer();
            Logger.info(LbCommand.class, "Ending LB command: " + commandName);
            // Errors recorded in LbUtils without throwing show up here. With 2 recorded errors the
            // output is "Process Completed. 2 errors encountered." instead of the success message.
            if (0 == LbUtils.getErrCount()) {
                write_success(ctx, conn);
            } else {
                ctx.write(LF);
                ctx.write("Process Completed. " + LbUtils.getErrCount() + " errors encountered.");
                ctx.write(LF);
            }
            // write error log at the end if there were errors
            String eLog = LbUtils.writeErrorLog();
            // The error log is written on both the normal and the exception path. Its location is
            // printed only when writeErrorLog returns a non-empty string.
            if (null != eLog && !eLog.isEmpty()) {
                ctx.write(Messages.format("LB_ERROR", eLog));
                ctx.write(LF);
            }
        } catch (Exception e) {
            // write error log at the end if there were errors
            String eLog = LbUtils.writeErrorLog();
            if (null != eLog && !eLog.isEmpty()) {
                ctx.write(Messages.format("LB_ERROR", eLog));
                ctx.write(LF);
            }
            // Classification order matters. NoRollbackException is checked first, then a
            // NullPointerException as either the root or the outer exception, then a
            // ChangeLogParseException root, and anything else falls to the generic report.
            if (LbUtils.getRoot(e) instanceof NoRollbackException) {
                ctx.write(Messages.format("NO_ROLLBACK") + LF);
            } else if (LbUtils.getRoot(e) instanceof NullPointerException || e instanceof NullPointerException) {
                ctx.write("Null Pointer please log a bug.\n" + Throwables.getStackTraceAsString(e));
                ctx.write(LF);
            } else if (LbUtils.getRoot(e) instanceof ChangeLogParseException) {
                // For parse failures the outer exception's message is shown, not the root's.
                ctx.write(Messages.format("LB_GENERIC_ERROR", e.getMessage()));
                ctx.write(LF);
            } else {
                // report the outer message and the root cause message
                ctx.write("An error has occurred: ");
                ctx.write(LF);
                // Message fallback chain: root message, then the outer message, then "Unknown
                // Error". With outer "update failed" and root "table missing", both lines are
                // printed. When the two are equal, only the root message appears.
                String rootMsg = LbUtils.getRoot(e).getMessage();
                if (rootMsg == null)
                    rootMsg = e.getMessage();
                if (rootMsg == null)
                    rootMsg = "Unknown Error";
                String lastMsg = e.getMessage();
                if (!rootMsg.equals(lastMsg)) {
                    ctx.write(lastMsg);
                }
                ctx.write(LF);
                ctx.write(rootMsg);
                ctx.write(LF);
                // This check runs only in the generic branch. The check at 338 below runs for
                // every branch.
                if (LbUtils.getCommand() != null && LbUtils.getCommand().isFlagSet(LBOptions.Options.DEBUG)) {
                    ctx.write("DEBUG:\n" + Throwables.getStackTraceAsString(e));
                }
            }
            // Excludes only a NullPointerException root. So with DEBUG set, the NoRollback, parse
            // and generic branches all get a trace here, and the generic branch gets a second one.
            if (LbUtils.getCommand() != null && LbUtils.getCommand().isFlagSet(LBOptions.Options.DEBUG) && !(LbUtils.getRoot(e) instanceof NullPointerException)) {
                ctx.write("DEBUG:\n" + Throwables.getStackTraceAsString(e));
            }
            // Passes the failure on to ScriptUtils.doWhenever with the command and connection
            // before the method reports the command as handled.
            ScriptUtils.doWhenever(ctx, cmd, conn, true);
            Logger.info(LbCommand.class, "Logging Ended");
            return true;
        } finally {
            // Runs on every exit path, so the next command starts with no active command and no
            // LbUtils context left over from this one.
            LbFileUtils.cleanup();
            LbUtils.setCommand(null);
            LbUtils.setContext(null);
        }
        return true;
    }
    /**
     * Supplies the parser's command Type. It is the same LBOptions.commandType that
     * createHelpPages uses, so the syntax and help stay in step.
     */
    protected Type createType()
    {
        return LBOptions.commandType;
    }

    /**
     * Runs the raw command text through continuation-character handling before it is parsed.
     */
    @Override
    protected String adjustCmdSql(String cmdSql) {
        return ScriptUtils.checkforContinuationChars(cmdSql);
    }

    /**
     * Flushes the output stream of the context held by LbUtils, not the ctx passed to handleEvent.
     * It does nothing when either the context or its stream is null. An IOException is logged and
     * not rethrown.
     */
    private void flushBuffer() {
        OutputStream out;
        try {
            if (LbUtils.getContext() != null && LbUtils.getContext().getOutputStream() != null) {
                out = LbUtils.getContext().getOutputStream();
                out.flush();
            }
        } catch (IOException Ignored) {
            LbUtils.log(this.getClass(), Ignored);
        }
    }

    /**
     * Writes a blank line, then the log file name when applicable, then LB_OPERATION_SUCCESS, and
     * flushes.
     */
    private void write_success(ScriptRunnerContext ctx, Connection conn) {
        ctx.write(LF);
        // provide more information if log files were produced
        if (conn != null && LbUtils.getCommand().isFlagSet(LBOptions.Options.LOG)) {
            if (LbFileUtils.getLog().getName() != null) {
                ctx.write("Produced logfile: " + LbFileUtils.getLog().getName() + LF);
            }
        }
        ctx.write(Messages.getString("LB_OPERATION_SUCCESS"));
        ctx.write(LF);
        flushBuffer();
    }

    /**
     * Returns false. handleEvent copes with a null connection itself, and checkConnection guards
     * each subcommand that needs one.
     */
    public boolean needsConnection() {
        return false;
    }

}
