/*
 * Provides one static entry point per project subcommand, each called from ProjectCommand's
 * dispatch. Every method takes the same two steps: it stores the script runner context in
 * ProjectConfig's static state, then builds a new command object and passes the connection,
 * context, raw command and parsed command to its run method. A fresh object is created on every
 * call, so no command instance carries state from one invocation to the next. The context held by
 * ProjectConfig is the state these methods share, and each call overwrites it with the current
 * one.
 */
package oracle.dbtools.extension.project.commands.handler;

import java.sql.Connection;

import oracle.dbtools.extension.project.commands.config.ConfigCommand;
import oracle.dbtools.extension.project.commands.config.subcommand.ConfigDeleteCommand;
import oracle.dbtools.extension.project.commands.config.subcommand.ConfigSetCommand;
import oracle.dbtools.extension.project.commands.deploy.DeployCommand;
import oracle.dbtools.extension.project.commands.export.ExportCommand;
import oracle.dbtools.extension.project.commands.genartifact.GenArtifactCommand;
import oracle.dbtools.extension.project.commands.init.InitCommand;
import oracle.dbtools.extension.project.commands.release.ReleaseCommand;
import oracle.dbtools.extension.project.commands.stage.StageCommand;
import oracle.dbtools.extension.project.commands.stage.subcommands.AddCustomCommand;
import oracle.dbtools.extension.project.commands.verify.VerifyCommand;
import oracle.dbtools.extension.project.commands.verify.subcommands.VerifySnapshotCommand;
import oracle.dbtools.extension.project.commands.verify.subcommands.VerifyStageCommand;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.diff.dml.DmlDiffCommand;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Project command handler
 * <p>
 * Runs each project subcommand after registering the script runner context
 * with the project configuration.
 *
 */
public class CommandHandler {

  /**
   * Reached for INIT before ProjectCommand looks up the project root, loads user settings or
   * checks the version.
   */
  public static void InitCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      ParsedCommand parsedCommand) {
    // The context is set before the command is constructed, so anything the constructor or run
    // reads back through ProjectConfig sees this invocation's context rather than an earlier one.
    ProjectConfig.setScriptRunnerContext(ctx);
    InitCommand initCommand = new InitCommand();
    initCommand.run(conn, ctx, cmd, parsedCommand);
  }

  /**
   * Reached for EXPORT after the root lookup, the user settings load, the version check and
   * Format.init with false.
   */
  public static void ExportCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      ParsedCommand parsedCommand) {
    ProjectConfig.setScriptRunnerContext(ctx);
    ExportCommand exportCommand = new ExportCommand();
    exportCommand.run(conn, ctx, cmd, parsedCommand);
  }
  public static void StageCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      ParsedCommand parsedCommand) {
    ProjectConfig.setScriptRunnerContext(ctx);
    StageCommand stageCommand = new StageCommand();
    stageCommand.run(conn, ctx, cmd, parsedCommand);
  }
  
  /**
   * Reached for ADD_CUSTOM, with the same register-then-run steps as the stage entry point above.
   */
  public static void AddCustomCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
	      ParsedCommand parsedCommand) {
	  ProjectConfig.setScriptRunnerContext(ctx);
	  AddCustomCommand addcustomCommand = new AddCustomCommand();
	  addcustomCommand.run(conn, ctx, cmd, parsedCommand);
  }
  /**
   * Reached for VERIFY, the only command for which ProjectCommand calls Format.init with true.
   */
  public static void VerifyCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      ParsedCommand parsedCommand) {
    ProjectConfig.setScriptRunnerContext(ctx);
    VerifyCommand verifyCommand = new VerifyCommand();
    verifyCommand.run(conn, ctx, cmd, parsedCommand);
  }
  /**
   * Reached for the SNAPSHOT id, not for VERIFY, and runs VerifySnapshotCommand.
   */
  public static void VerifySnapShotCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
	      ParsedCommand parsedCommand) {
	    ProjectConfig.setScriptRunnerContext(ctx);
	    VerifySnapshotCommand verifySnapShotCommand = new VerifySnapshotCommand();
	    verifySnapShotCommand.run(conn, ctx, cmd, parsedCommand);  
  }
  /**
   * Reached for VERIFY_STAGE; the context is registered here again, so this entry point also works
   * when called directly.
   */
  public static void VerifyStageCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
	      ParsedCommand parsedCommand) {
	    ProjectConfig.setScriptRunnerContext(ctx);
	    VerifyStageCommand verifyStageCommand = new VerifyStageCommand();
	    verifyStageCommand.run(conn, ctx, cmd, parsedCommand);  
}
  public static void ReleaseCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      ParsedCommand parsedCommand) {
    ProjectConfig.setScriptRunnerContext(ctx);
    ReleaseCommand releaseCommand = new ReleaseCommand();
    releaseCommand.run(conn, ctx, cmd, parsedCommand);
  }

  public static void ConfigCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      ParsedCommand parsedCommand) {
    ProjectConfig.setScriptRunnerContext(ctx);
    ConfigCommand configCommand = new ConfigCommand();
    configCommand.run(conn, ctx, cmd, parsedCommand);
  }
  /**
   * Reached for SET; when its NAME option is sqlcl.version, ProjectCommand skips the version check
   * before calling this.
   */
  public static void ConfigSetCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
	      ParsedCommand parsedCommand) {
	    ProjectConfig.setScriptRunnerContext(ctx);
	    ConfigSetCommand configSetCommand = new ConfigSetCommand();
	    configSetCommand.run(conn, ctx, cmd, parsedCommand);
	  }
  public static void ConfigDeleteCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
	      ParsedCommand parsedCommand) {
	    ProjectConfig.setScriptRunnerContext(ctx);
	    ConfigDeleteCommand configDeleteCommand = new ConfigDeleteCommand();
	    configDeleteCommand.run(conn, ctx, cmd, parsedCommand);
	  }

  /**
   * Reached for DEPLOY, which ProjectCommand runs without the project root lookup and user
   * settings load, though the version check still applies.
   */
  public static void DeployCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      ParsedCommand parsedCommand) {
    ProjectConfig.setScriptRunnerContext(ctx);
    DeployCommand deployCommand = new DeployCommand();
    deployCommand.run(conn, ctx, cmd, parsedCommand);
  }

  /**
   * Reached for DML_DIFF and runs DmlDiffCommand with the same four arguments.
   */
  public static void DmlDiffCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
	      ParsedCommand parsedCommand) {
    ProjectConfig.setScriptRunnerContext(ctx);
    DmlDiffCommand genArtifactCommand = new DmlDiffCommand();
    genArtifactCommand.run(conn, ctx, cmd, parsedCommand);
  }

  /**
   * Reached for GEN_ARTIFACT, the last id ProjectCommand checks before returning false for an
   * unmatched id.
   */
  public static void GenArtifactCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      ParsedCommand parsedCommand) {
    ProjectConfig.setScriptRunnerContext(ctx);
    GenArtifactCommand genArtifactCommand = new GenArtifactCommand();
    genArtifactCommand.run(conn, ctx, cmd, parsedCommand);
  }

}
