/*
 * Runs an RMAN script against a target database connected with the sysbackup privilege, using the
 * protected-database credential alias as the catalog, and turns the outcome into a TaskResult. In
 * background mode it only starts the process, keeps the Process for the caller and reports whether
 * the launch worked. In foreground mode a failed run leads to an exit-only probe connection to the
 * target. If the probe connects, the failure is reported as is. If not, the named connection's
 * credentials are written to the wallet under the target descriptor, and the probe and run are
 * repeated. As a last step the script is run again over a connection that has no descriptor. Every
 * command built here shares the same database environment, log file and logger, all read from the
 * fields when run() executes.
 */
package oracle.dbtools.extension.rcv.models.task;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.models.ConnectString;
import oracle.dbtools.extension.rcv.models.DatabaseUser;
import oracle.dbtools.extension.rcv.models.RMANScript;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.systemcommands.RMANCommand;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.workflows.Status;

/**
 * Represents an RMANTask.
 */
public class RMANTask extends Task {

  /**
   * Supplies the connect string, the fleet agent context (TNS admin, wallet location, credential
   * alias, connection name), the Oracle SID and the unique name used to find the Oracle home.
   */
  private Database database;
  /**
   * Defaults to false, so run() waits for RMAN unless the fluent setter turns this on.
   */
  private boolean runInBackground;
  /**
   * May be null; every use in this class is guarded by a null check.
   */
  private Logger logger;
  /**
   * Set by background runs or setProcess; it stays null after a foreground run.
   */
  private Process process;
  /**
   * Passed as the log file to every script command and attached to failed results, so a change
   * made with setRmanLogFile takes effect on the next run().
   */
  private String rmanLogFile;

  public RMANTask(
      TaskInfo taskInfo,
      Database database,
      String rmanLogFile,
      Logger logger) {
    super(taskInfo);
    this.database = database;
    this.rmanLogFile = rmanLogFile;
    this.logger = logger;
  }

  /**
   * Replaces the logger and returns this so calls can be chained after the constructor.
   */
  public RMANTask logger(Logger logger) {
    this.logger = logger;
    return this;
  }

  public RMANTask runInBackground(boolean runInBackground) {
    this.runInBackground = runInBackground;
    return this;
  }

  public void setProcess(Process process) {
    this.process = process;
  }

  public void setRmanLogFile(String rmanLogFile) {
    this.rmanLogFile = rmanLogFile;
  }
  public Process getProcess() {
    return process;
  }

  public String getRmanLogFile() {
    return rmanLogFile;
  }

  @Override
  public TaskResult run() {
    TaskInfo taskInfo = getTaskInfo();
    String scriptPath = taskInfo.getScriptPath();

    // The same descriptor text is later used as the wallet alias, so the stored credentials and
    // the retried connection key on identical text.
    String targetDescriptor = database.getConnectString().toDescriptorString();
    ConnectString targetAsSysbackup = new ConnectString.Builder(targetDescriptor)
            .privilege("sysbackup").build();
    // The catalog is built from the credential alias alone, with no privilege, and is reused
    // unchanged by the last-resort command.
    ConnectString catalog = new ConnectString.Builder(database.getFleetAgentContext().getProtectedDatabaseCache().getCredentialAlias()).build();
    RMANCommand rmanCommand = buildRmanCommand(targetAsSysbackup, catalog, scriptPath);

    // Only a launch failure (IOException) is reported here; SUCCESS means the process started, not
    // that RMAN finished cleanly, and this branch never tries the wallet or the other connection.
    if(runInBackground) {
      try {
        process = rmanCommand.runInBackground();
      } catch (IOException e) {
        return new TaskResult(Status.FAILED, "Failed to run RMAN task: "+e.getMessage()).taskLog(rmanLogFile);
      }
      return new TaskResult(Status.SUCCESS);
    }

    SystemCommand.ExecutionResult rmanTaskResult = rmanCommand.execute();
    if (rmanTaskResult.getReturnCode() == 0) {
      return new TaskResult(Status.SUCCESS);
    }

    // When the exit-only probe connects, the target login is not the problem, so the script
    // failure is returned without retrying.
    if (canConnectToTarget(targetAsSysbackup)) {
      return new TaskResult(Status.FAILED, "Failed to run RMAN task").taskLog(rmanLogFile);
    }

    if (logger != null) {
      logger.log(Level.FINE, "Cannot connect to target database over TNS, checking wallet...");
    }
    // Short-circuit order matters: the second probe runs only if the wallet write returned true.
    if (storeTargetCredentialsInWallet(targetDescriptor) && canConnectToTarget(targetAsSysbackup)) {
      if (logger != null) {
        logger.log(Level.FINE, "connected to target database over tns.");
      }
      // Reuses the same command object, so the retry has the same target, catalog, script and log
      // file.
      rmanTaskResult = rmanCommand.execute();
      if (rmanTaskResult.getReturnCode() == 0) {
        return new TaskResult(Status.SUCCESS);
      } else {
        return new TaskResult(Status.FAILED, "Failed to run RMAN task").taskLog(rmanLogFile);
      }
    }

    if (logger != null) {
      logger.log(Level.WARNING, "Unable to connect to target database over TNS; retrying RMAN with bequeath connection.");
    }

    // fallback to bequeath connection
    ConnectString bequeathTarget = new ConnectString.Builder().privilege("sysbackup").build();
    // Same catalog, script path and environment as the first command; only the target connection
    // differs.
    RMANCommand bequeathRmanCommand = buildRmanCommand(bequeathTarget, catalog, scriptPath);
    rmanTaskResult = bequeathRmanCommand.execute();
    if (rmanTaskResult.getReturnCode() == 0) {
      return new TaskResult(Status.SUCCESS);
    }
    return new TaskResult(Status.FAILED, "Failed to run RMAN task").taskLog(rmanLogFile);
  }

  /**
   * Builds an RMAN command with no catalog and no script and feeds it "exit", so a return code of
   * 0 shows only that the target login worked. No log file is set, so probe output does not go to
   * rmanLogFile.
   */
  private boolean canConnectToTarget(ConnectString target) {
    RMANCommand targetOnlyCommand = new RMANCommand.Builder(target, null, (RMANScript) null)
            .tnsAdmin(database.getFleetAgentContext().getTnsAdmin())
            .oracleSid(database.getDatabaseMetadataCache().getOracleSid())
            .oracleHome(DatabaseConfig.getOracleHome(database.getDbUniqueName()))
            .inputWriter(input -> input.writeLine("exit"))
            .logger(logger)
            .build();
    return targetOnlyCommand.execute().getReturnCode() == 0;
  }

  /**
   * Applies the same TNS admin, SID and Oracle home as the probe, plus the script and the task's
   * log file.
   */
  private RMANCommand buildRmanCommand(ConnectString target, ConnectString catalog, String scriptPath) {
    return new RMANCommand.Builder(target, catalog, new RMANScript(scriptPath))
            .tnsAdmin(database.getFleetAgentContext().getTnsAdmin())
            .oracleSid(database.getDatabaseMetadataCache().getOracleSid())
            .oracleHome(DatabaseConfig.getOracleHome(database.getDbUniqueName()))
            .logFile(rmanLogFile)
            .logger(logger)
            .build();
  }

  /**
   * Looks up the named connection from the fleet agent context, reads its userName property and
   * wallet password, and stores them in the agent wallet under the target descriptor. Returns
   * false, after logging a warning, when the connection is missing or any step throws.
   */
  private boolean storeTargetCredentialsInWallet(String targetDescriptor) {
    String connectionName = database.getFleetAgentContext().getConnectionName();
    Optional<ConnectionDefinition> definitionOptional = NamedConnectionsManager.getConnectionDefinition(connectionName);
    if (definitionOptional.isEmpty()) {
      if (logger != null) {
        logger.log(Level.WARNING, "Unable to add target credentials to wallet: named connection {0} not found.", connectionName);
      }
      return false;
    }

    ConnectionDefinition definition = definitionOptional.get();
    ConfigurationProperties properties = definition.getDbtoolsProperties();
    String username = properties.getProperty("userName");
    String walletLocation = database.getFleetAgentContext().getWalletLocation();

    // try-with-resources closes the TextSecret once storing finishes. Any exception from
    // getWallet, getPassword or storePassword ends in the catch and returns false.
    try (TextSecret textSecret = definition.getWallet().getPassword()) {
      DatabaseUser sysbackupUser = new DatabaseUser(username, textSecret);
      sysbackupUser.storePassword(walletLocation, targetDescriptor);
      return true;
    } catch (Exception e) {
      if (logger != null) {
        logger.log(Level.WARNING, "Unable to add target credentials to wallet for alias {0}: {1}",
            new Object[] {targetDescriptor, e.getMessage()});
      }
      return false;
    }
  }
}
