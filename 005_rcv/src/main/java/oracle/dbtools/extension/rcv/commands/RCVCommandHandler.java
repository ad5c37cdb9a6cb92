/*
 * Maps each RCV sub-command to a factory for its workflow builder and to a flag saying whether
 * that workflow needs a database connection. A parsed command is resolved by joining its second
 * and third tokens into an upper-case key and turning that key into a SubCommand. The enum
 * constants are then scanned for the one holding that SubCommand. getWorkflow asks the matching
 * constant's factory for a builder and builds the workflow from it. A command that is too short or
 * does not match yields null rather than an exception.
 */
package oracle.dbtools.extension.rcv.commands;

import java.sql.Connection;
import java.util.List;

import oracle.dbtools.extension.rcv.commands.RCVCommand.SubCommand;
import oracle.dbtools.extension.rcv.workflows.AddProtectionPolicy;
import oracle.dbtools.extension.rcv.workflows.AddRecoveryServiceSubnet;
import oracle.dbtools.extension.rcv.workflows.AddSchedule;
import oracle.dbtools.extension.rcv.workflows.AddSysbackupUser;
import oracle.dbtools.extension.rcv.workflows.BackupDatabase;
import oracle.dbtools.extension.rcv.workflows.ConfigureAuthentication;
import oracle.dbtools.extension.rcv.workflows.ConfigureHost;
import oracle.dbtools.extension.rcv.workflows.ConfigureLog;
import oracle.dbtools.extension.rcv.workflows.ConfigureProtectionPolicy;
import oracle.dbtools.extension.rcv.workflows.ConfigureRMAN;
import oracle.dbtools.extension.rcv.workflows.ConfigureRMANEnv;
import oracle.dbtools.extension.rcv.workflows.ConfigureRecoveryServiceSubnet;
import oracle.dbtools.extension.rcv.workflows.DisableRealtimeRedo;
import oracle.dbtools.extension.rcv.workflows.EnableRealtimeRedo;
import oracle.dbtools.extension.rcv.workflows.FetchTask;
import oracle.dbtools.extension.rcv.workflows.ImportProtectedDatabase;
import oracle.dbtools.extension.rcv.workflows.RemoveOldLogs;
import oracle.dbtools.extension.rcv.workflows.RemoveProtectedDatabase;
import oracle.dbtools.extension.rcv.workflows.RemoveProtectionPolicy;
import oracle.dbtools.extension.rcv.workflows.RemoveRecoveryServiceSubnet;
import oracle.dbtools.extension.rcv.workflows.RemoveSchedule;
import oracle.dbtools.extension.rcv.workflows.RunChecks;
import oracle.dbtools.extension.rcv.workflows.ShowAuthentication;
import oracle.dbtools.extension.rcv.workflows.ShowChecks;
import oracle.dbtools.extension.rcv.workflows.ShowProtectedDatabase;
import oracle.dbtools.extension.rcv.workflows.ShowProtectionPolicy;
import oracle.dbtools.extension.rcv.workflows.ShowRMANConfig;
import oracle.dbtools.extension.rcv.workflows.ShowRecoveryServiceSubnet;
import oracle.dbtools.extension.rcv.workflows.ShowRestoreRange;
import oracle.dbtools.extension.rcv.workflows.ShowSchedule;
import oracle.dbtools.extension.rcv.workflows.ShowTask;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.AddDatabase;
import oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase.ConfigureProtectedDatabase;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateZRCVConfig;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * Each constant holds three things: the SubCommand it answers, the REQUIRES_CONNECTION value of
 * its workflow class, and a constructor reference to that class's Builder. Matching goes by the
 * SubCommand alone, so a constant's own name plays no part in lookup.
 */
public enum RCVCommandHandler {
  ADD_DATABASE(
    SubCommand.ADD_DATABASE,
    AddDatabase.REQUIRES_CONNECTION,
    AddDatabase.Builder::new
  ),
  ADD_PROTECTION_POLICY(
    SubCommand.ADD_PROTECTION_POLICY,
    AddProtectionPolicy.REQUIRES_CONNECTION,
    AddProtectionPolicy.Builder::new
  ),
  /**
   * Several constants pair an add or remove sub-command with a workflow whose name says enable or
   * disable. Here ADD_REALTIME_REDO builds EnableRealtimeRedo, and REMOVE_REALTIME_REDO further
   * down builds DisableRealtimeRedo.
   */
  ADD_REALTIME_REDO(
    SubCommand.ADD_REALTIME_REDO,
    EnableRealtimeRedo.REQUIRES_CONNECTION,
    EnableRealtimeRedo.Builder::new
  ),
  ADD_RECOVERY_SERVICE_SUBNET(
    SubCommand.ADD_RECOVERY_SERVICE_SUBNET,
    AddRecoveryServiceSubnet.REQUIRES_CONNECTION,
    AddRecoveryServiceSubnet.Builder::new
  ),
  ADD_SCHEDULE(
    SubCommand.ADD_SCHEDULE,
    AddSchedule.REQUIRES_CONNECTION,
    AddSchedule.Builder::new
  ),
  ADD_SYSBACKUP_USER(
    SubCommand.ADD_SYSBACKUP_USER,
    AddSysbackupUser.REQUIRES_CONNECTION,
    AddSysbackupUser.Builder::new
  ),
  BACKUP_DATABASE(
    SubCommand.BACKUP_DATABASE,
    BackupDatabase.REQUIRES_CONNECTION,
    BackupDatabase.Builder::new
  ),
  CONFIGURE_AUTHENTICATION(
    SubCommand.CONFIGURE_AUTHENTICATION,
    ConfigureAuthentication.REQUIRES_CONNECTION,
    ConfigureAuthentication.Builder::new
  ),
  CONFIGURE_LOG(
    SubCommand.CONFIGURE_LOG,
    ConfigureLog.REQUIRES_CONNECTION,
    ConfigureLog.Builder::new
  ),
  CONFIGURE_DATABASE(
    SubCommand.CONFIGURE_DATABASE,
    ConfigureProtectedDatabase.REQUIRES_CONNECTION,
    ConfigureProtectedDatabase.Builder::new
  ),
  CONFIGURE_HOST(
    SubCommand.CONFIGURE_HOST,
    ConfigureHost.REQUIRES_CONNECTION,
    ConfigureHost.Builder::new
  ),
  CONFIGURE_PROTECTION_POLICY(
    SubCommand.CONFIGURE_PROTECTION_POLICY,
    ConfigureProtectionPolicy.REQUIRES_CONNECTION,
    ConfigureProtectionPolicy.Builder::new
  ),
  CONFIGURE_RECOVERY_SERVICE_SUBNET(
    SubCommand.CONFIGURE_RECOVERY_SERVICE_SUBNET,
    ConfigureRecoveryServiceSubnet.REQUIRES_CONNECTION,
    ConfigureRecoveryServiceSubnet.Builder::new
  ),
  CONFIGURE_RMAN(
    SubCommand.CONFIGURE_RMAN,
    ConfigureRMAN.REQUIRES_CONNECTION,
    ConfigureRMAN.Builder::new
  ),
  /**
   * The constant name differs from the SubCommand it holds, CONFIGURE_RMAN_ENV. Only that
   * SubCommand is compared during lookup.
   */
  CONFIGURE_RMAN_SCRIPT(
    SubCommand.CONFIGURE_RMAN_ENV,
    ConfigureRMANEnv.REQUIRES_CONNECTION,
    ConfigureRMANEnv.Builder::new
  ),
  /**
   * This entry reuses the AddSchedule flag and builder, so CONFIGURE_SCHEDULE and ADD_SCHEDULE
   * both produce an AddSchedule workflow from their parsed command.
   */
  CONFIGURE_SCHEDULE(
    SubCommand.CONFIGURE_SCHEDULE,
    AddSchedule.REQUIRES_CONNECTION,
    AddSchedule.Builder::new
  ),
  FETCH_TASK(
    SubCommand.FETCH_TASK,
    FetchTask.REQUIRES_CONNECTION,
    FetchTask.Builder::new
  ),
  FETCH_CONFIG(
    SubCommand.FETCH_CONFIG,
    UpdateZRCVConfig.REQUIRES_CONNECTION,
    UpdateZRCVConfig.Builder::new
  ),
  IMPORT_DATABASE(
    SubCommand.IMPORT_DATABASE,
    ImportProtectedDatabase.REQUIRES_CONNECTION,
    ImportProtectedDatabase.Builder::new
  ),
  REMOVE_DATABASE(
    SubCommand.REMOVE_DATABASE,
    RemoveProtectedDatabase.REQUIRES_CONNECTION,
    RemoveProtectedDatabase.Builder::new
  ),
  REMOVE_LOG(
    SubCommand.REMOVE_LOG,
    RemoveOldLogs.REQUIRES_CONNECTION,
    RemoveOldLogs.Builder::new
  ),
  REMOVE_PROTECTION_POLICY(
    SubCommand.REMOVE_PROTECTION_POLICY,
    RemoveProtectionPolicy.REQUIRES_CONNECTION,
    RemoveProtectionPolicy.Builder::new
  ),
  REMOVE_REALTIME_REDO(
    SubCommand.REMOVE_REALTIME_REDO,
    DisableRealtimeRedo.REQUIRES_CONNECTION,
    DisableRealtimeRedo.Builder::new
  ),
  REMOVE_RECOVERY_SERVICE_SUBNET(
    SubCommand.REMOVE_RECOVERY_SERVICE_SUBNET,
    RemoveRecoveryServiceSubnet.REQUIRES_CONNECTION,
    RemoveRecoveryServiceSubnet.Builder::new
  ),
  REMOVE_SCHEDULE(
    SubCommand.REMOVE_SCHEDULE,
    RemoveSchedule.REQUIRES_CONNECTION,
    RemoveSchedule.Builder::new
  ),
  RUN_CHECKS(
    SubCommand.RUN_CHECKS,
    RunChecks.REQUIRES_CONNECTION,
    RunChecks.Builder::new
  ),
  SHOW_AUTHENTICATION(
    SubCommand.SHOW_AUTHENTICATION,
    ShowAuthentication.REQUIRES_CONNECTION,
    ShowAuthentication.Builder::new
  ),
  SHOW_TASK(
    SubCommand.SHOW_TASK,
    ShowTask.REQUIRES_CONNECTION,
    ShowTask.Builder::new
  ),
  SHOW_CHECKS(
    SubCommand.SHOW_CHECKS,
    ShowChecks.REQUIRES_CONNECTION,
    ShowChecks.Builder::new
  ),
  SHOW_DATABASE(
    SubCommand.SHOW_DATABASE,
    ShowProtectedDatabase.REQUIRES_CONNECTION,
    ShowProtectedDatabase.Builder::new
  ),
  SHOW_PROTECTION_POLICY(
    SubCommand.SHOW_PROTECTION_POLICY,
    ShowProtectionPolicy.REQUIRES_CONNECTION,
    ShowProtectionPolicy.Builder::new
  ),
  SHOW_RECOVERY_SERVICE_SUBNET(
    SubCommand.SHOW_RECOVERY_SERVICE_SUBNET,
    ShowRecoveryServiceSubnet.REQUIRES_CONNECTION,
    ShowRecoveryServiceSubnet.Builder::new
  ),
  SHOW_RESTORE_RANGE(
    SubCommand.SHOW_RESTORE_RANGE,
    ShowRestoreRange.REQUIRES_CONNECTION,
    ShowRestoreRange.Builder::new
  ),
  SHOW_SCHEDULE(
    SubCommand.SHOW_SCHEDULE,
    ShowSchedule.REQUIRES_CONNECTION,
    ShowSchedule.Builder::new
  ),
  SHOW_RMAN(
    SubCommand.SHOW_RMAN,
    ShowRMANConfig.REQUIRES_CONNECTION,
    ShowRMANConfig.Builder::new
  );

  private final SubCommand subCommand;
  /**
   * Read from each workflow class's REQUIRES_CONNECTION constant, so the flag is defined beside
   * the workflow itself.
   */
  private final boolean requiresConnection;
  /**
   * Called once per command. Because each entry is a Builder::new reference, every call constructs
   * a fresh builder through a constructor that takes the parsed command, connection and context.
   */
  private final WorkflowBuilder workflowBuilder;

  RCVCommandHandler(SubCommand subCommand, boolean requiresConnection, WorkflowBuilder workflowBuilder) {
    this.subCommand = subCommand;
    this.requiresConnection = requiresConnection;
    this.workflowBuilder = workflowBuilder;
  }

  /**
   * Does the workflow require a connection to a database
   */
  public boolean requiresConnection() {
    return requiresConnection;
  }

  /**
   * Returns the corresponding sub-command
   */
  public SubCommand getSubCommand() {
    return subCommand;
  }

  /**
   * Returns the workflow builder
   */
  public WorkflowBuilder getWorkflowBuilder() {
    return workflowBuilder;
  }

  /**
   * Find the correct handler based on a sub-command
   */
  public static RCVCommandHandler getHandler(SubCommand subCommand) {
    // Linear scan in declaration order; the first constant whose SubCommand is equal wins. If two
    // constants held the same SubCommand, the later one could never be reached. A null argument
    // matches nothing, because an enum's equals returns false for null, so the method returns
    // null.
    for (RCVCommandHandler rcvCommandHandler : RCVCommandHandler.values()) {
      if (rcvCommandHandler.subCommand.equals(subCommand)) {
        return rcvCommandHandler;
      }
    }

    return null;
  }

  /**
   * Find the correct handler based on a Parsed Command
   */
  public static RCVCommandHandler getHandler(ParsedCommand parsedCommand) {
    // Token 0 is not used here. Tokens 1 and 2 form the verb and object of the key, and any
    // further tokens are left for the workflow builder to read from the same parsed command.
    List<Token> tokens = parsedCommand.getTokens();

    // make sure enough words are there:
    if (tokens.size() >= 3) {
      // String.valueOf relies on each Token's toString. For example, tokens x, show and task give
      // the key "show task", which is upper-cased to "SHOW TASK" before the lookup.
      String verb = String.valueOf(tokens.get(1));
      String object = String.valueOf(tokens.get(2));
      String key = verb + " " + object;
      // Upper-casing makes the verb and object match regardless of how they were typed. It uses
      // the default locale's case rules.
      key = key.toUpperCase();
      SubCommand subCommand;

      try {
        subCommand = SubCommand.fromString(key);
      } catch (IllegalArgumentException ex) {
        // An unknown key makes fromString throw IllegalArgumentException. That is turned into null
        // here, the same result as a command with too few tokens, so callers handle one no-match
        // case.
        return null;
      }

      return getHandler(subCommand);
    }

    // Reached when there are fewer than three tokens, so no verb-object pair can be formed.
    return null;
  }

  /**
   * Builds the workflow matching the command
   * @param command - The command that is invoked
   * @param conn - The JDBC connection
   * @param ctx - The script runner context
   * @return - A constructed workflow or null if no workflow matches the command
   */
  public static Workflow<?> getWorkflow(ParsedCommand command, Connection conn, ScriptRunnerContext ctx) {
    // Resolution goes through the ParsedCommand overload, so all of its token and key rules apply
    // here.
    RCVCommandHandler handler = getHandler(command);

    if (handler == null) {
      // No factory is called when nothing matches, so no builder or workflow is created.
      return null;
    }

    // requiresConnection is not consulted here. conn is passed to the factory exactly as the
    // caller supplied it, and the builder also receives the full parsed command and the context.
    Workflow.Builder<?> builder = handler
      .getWorkflowBuilder()
      .generateBuilder(command, conn, ctx);

    // The builder is built straight away. Each call therefore returns a new workflow instance, and
    // the builder is not kept anywhere.
    return builder.build();
  }

  /**
   * Single-method factory that each constant fills with a Builder constructor reference.
   * getWorkflow calls it with the parsed command, the JDBC connection and the script runner
   * context, and gets back a builder ready to build.
   */
  public interface WorkflowBuilder {
    Workflow.Builder<?> generateBuilder(
      ParsedCommand parsedCommand,
      Connection conn,
      ScriptRunnerContext ctx
    );
  }
}
