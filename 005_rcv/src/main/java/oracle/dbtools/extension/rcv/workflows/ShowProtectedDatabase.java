/*
 * Looks up one protected database in the Recovery Service and prints its details, either as JSON
 * or as a labelled text report. The Builder picks the target. With a connection the workflow is
 * bound to it, and without one it is bound to a unique name. A parsed command can supply either a
 * DB unique name or an OCID, but not both. run() fills in a missing OCID and endpoint from the
 * fleet agent's protected database cache, then creates a RecoveryClientManager and fetches the
 * database; text output also fetches its protection policy. It returns the fetched
 * ProtectedDatabase, or null when the service returns none.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.Metrics;
import com.oracle.bmc.recovery.model.ProtectedDatabase;
import com.oracle.bmc.recovery.model.ProtectionPolicy;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ShowProtectedDatabase extends ProtectedDatabaseWorkflow<ProtectedDatabase> {
  /**
   * flag to indicate if a workflow requires a valid connection
   */
  public static boolean REQUIRES_CONNECTION = false;
  /**
   * Created fresh inside run() from the global metadata's authentication and the resolved
   * endpoint; it is null until run() is called.
   */
  private RecoveryClientManager recoveryClientManager;
  /**
   * OCID of the protected database. When set, isApplicable() returns true without the parent
   * check, and run() skips resolving it through getProtectedDatabaseOcid().
   */
  private String protectedDatabaseId;
  /**
   * Null means run() falls back to the endpoint stored in the fleet agent's protected database
   * cache.
   */
  private String endpoint;
  /**
   * Set only from the JSON flag of a parsed command, so workflows built without one always print
   * the text report.
   */
  private boolean printJson;

  private ShowProtectedDatabase(Connection conn, ScriptRunnerContext ctx) {
    super(RCVCommand.SubCommand.SHOW_DATABASE, conn, ctx);
  }

  private ShowProtectedDatabase(String dbUniqueName, ScriptRunnerContext ctx) {
    super(RCVCommand.SubCommand.SHOW_DATABASE, dbUniqueName, ctx);
  }

  public static class Builder extends Workflow.Builder<ShowProtectedDatabase.Builder> {
    private ShowProtectedDatabase showProtectedDatabase;

    public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
      super(command, conn, context);
      if (conn == null) {
        // The cast selects the String overload, because a bare null would be ambiguous between the
        // Connection and String constructors.
        showProtectedDatabase = new ShowProtectedDatabase((String) null, context);
      } else {
        showProtectedDatabase = new ShowProtectedDatabase(conn, context);
      }
    }

      /**
       * Used without a parsed command, so build() applies none of its option handling. With a
       * connection, the OCID is taken from the connected database here so the built workflow can
       * run directly.
       */
      public Builder(Connection conn, ScriptRunnerContext context) {
        super(conn, context);
        if (conn == null) {
          showProtectedDatabase = new ShowProtectedDatabase((String) null, context);
        } else {
          showProtectedDatabase = new ShowProtectedDatabase(conn, context);
          showProtectedDatabase.protectedDatabaseId = RCVCommandBase.getDatabase(conn).getOcid();
        }
      }

    /**
     * set the endpoint option for this Workflow
     * @param endpoint the recovery service endpoint
     * @return Builder
     */
    public ShowProtectedDatabase.Builder endpoint(String endpoint) {
      // When build() processes a parsed command, this value is replaced by the command's ENDPOINT
      // option, even if that option is null.
      showProtectedDatabase.endpoint = endpoint;
      return self();
    }

    /**
     * builds a show protected database workflow
     * @return ShowProtectedDatabase
     */
    @Override
    public ShowProtectedDatabase build() {
      String dbUniqueName = null;
      ParsedCommand command = getParsedCommand();
      if( command != null) {
        // Runs before any option is read, so a command giving both a unique name and an ID fails
        // before any instance is replaced.
        checkOptions(command);
        dbUniqueName = (String) command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
        // Written onto the current instance before it may be replaced below. checkOptions forbids
        // a name and an ID together, so replacing the instance for a name never drops an ID.
        showProtectedDatabase.protectedDatabaseId = (String) command.getOptionValue(RCVOptions.Options.ID);
        if (dbUniqueName != null) {
          // The connection-bound instance is discarded and a name-bound one takes its place,
          // reusing the same context, so an explicit name wins over the connection.
          showProtectedDatabase = new ShowProtectedDatabase(dbUniqueName, showProtectedDatabase.getContext());
        }

        // only required when run from script
        if (showProtectedDatabase.getDbUniqueName() == null && showProtectedDatabase.protectedDatabaseId == null) {
          throw Result.missingOptionException(
                  RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION",
                          RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
        }
        // Assigned after any replacement so that the endpoint and the JSON flag land on the
        // instance that is actually returned.
        showProtectedDatabase.endpoint = (String) command.getOptionValue(RCVOptions.Options.ENDPOINT);
        showProtectedDatabase.printJson = command.isFlagSet(RCVOptions.Options.JSON);
      }
      return showProtectedDatabase;
    }

    @Override
    public ShowProtectedDatabase.Builder self() {
      return this;
    }
  }

  @Override
  public boolean isApplicable() {
    if (protectedDatabaseId != null) {
      return true;
    }
    return super.isApplicable();
  }

  @Override
  public ProtectedDatabase run() {
    WorkflowLogger logger = getLogger();
    // print log file
    logger.log(java.util.logging.Level.INFO, "Log file: " + logger.getLogFile());

    if(protectedDatabaseId == null) {
      protectedDatabaseId = getProtectedDatabaseOcid();
    }

    // Endpoint fallback order is the connected database's cache first, then the cache looked up by
    // unique name. If neither exists, null is passed to the client manager.
    if (endpoint == null) {
      if ( getDatabase() != null) {
        endpoint = getDatabase().getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
      } else if ( getDbUniqueName() != null) {
        endpoint = FleetAgentContext.get(getDbUniqueName()).getProtectedDatabaseCache().getEndpoint();
      }
    }
    GlobalMetadata globalMetadata = GlobalMetadata.load();
    recoveryClientManager = new RecoveryClientManager(globalMetadata.getAuthentication(), endpoint, logger.getLogger());
    ProtectedDatabase protectedDatabase = null;
    try {
      protectedDatabase = recoveryClientManager.getProtectedDatabase(protectedDatabaseId);
    } catch (BmcException e) {
      // Service failures are rethrown as a workflow error that carries the OCID being fetched.
      throw Result.rcvGetProtectedDatabaseError(protectedDatabaseId, e);
    }

    // A null result is reported as "not onboarded" and returns null without printing any details
    // or fetching a policy.
    if (protectedDatabase == null) {
      logger.log(java.util.logging.Level.INFO,"Database is not onboarded to Recovey Service. Please run 'rcv add protected_database' to onboard it.");
      return null;
    }
    if (printJson) {
      logJson(protectedDatabase);
    } else {
      // Only the text report needs the protection policy, so the JSON path makes no second service
      // call.
      Metrics metrics = protectedDatabase.getMetrics();
      ProtectionPolicy protectionPolicy = recoveryClientManager.getProtectionPolicy(protectedDatabase.getProtectionPolicyId());
      // This metric may be absent. Null prints "Information not available", while a value such as
      // 3600.0f prints "3600.0 seconds".
      Float unprotectedWindow = metrics.getUnprotectedWindowInSeconds();
      String notAvailable = "Information not available";
      logger.log(java.util.logging.Level.INFO,"DB Unique Name:    " + protectedDatabase.getDbUniqueName());
      logger.log(java.util.logging.Level.INFO,"Display Name:      " + protectedDatabase.getDisplayName());
      logger.log(java.util.logging.Level.INFO,"OCID:              " + protectedDatabase.getId());
      logger.log(java.util.logging.Level.INFO,"Compartment ID:    " + protectedDatabase.getCompartmentId());
      logger.log(java.util.logging.Level.INFO,"Status:            " + protectedDatabase.getLifecycleState());
      logger.log(java.util.logging.Level.INFO,"VPC User:          " + protectedDatabase.getVpcUserName());

      logger.log(java.util.logging.Level.INFO,"Real-time Redo: ");
      logger.log(java.util.logging.Level.INFO,"\tConfigured to ship:  " + protectedDatabase.getIsRedoLogsShipped());
      logger.log(java.util.logging.Level.INFO,"\tCurrently shipping:  " + protectedDatabase.getMetrics().getIsRedoLogsEnabled());

      logger.log(java.util.logging.Level.INFO,"Protection Policy: ");
      logger.log(java.util.logging.Level.INFO,"\tName:               " + protectionPolicy.getDisplayName());
      logger.log(java.util.logging.Level.INFO,"\tID:                 " + protectedDatabase.getProtectionPolicyId());
      // This is the policy's configured retention; the retention printed under Metrics comes from
      // the database's own metrics.
      logger.log(java.util.logging.Level.INFO,"\tRetention Period:  " + protectionPolicy.getBackupRetentionPeriodInDays() + " days");

      logger.log(java.util.logging.Level.INFO,"Health:            " + protectedDatabase.getHealth());
      logger.log(java.util.logging.Level.INFO,"Health Details:    " + protectedDatabase.getHealthDetails());

      logger.log(java.util.logging.Level.INFO,"Metrics:");
      logger.log(java.util.logging.Level.INFO,"\tMinimum Recovery Time:     " + metrics.getMinimumRecoveryNeededInDays() + " days");
      logger.log(java.util.logging.Level.INFO,"\tUnprotected Window:        " + (unprotectedWindow == null ? notAvailable
              : unprotectedWindow + " seconds"));
      logger.log(java.util.logging.Level.INFO,"\tRetention Period:          " + metrics.getRetentionPeriodInDays() + " days");
    }

    return protectedDatabase;
  }

  /**
   * confirm that only one option is specified
   * @param command
   */
  private static void checkOptions(ParsedCommand command){
    // Throws only when both options are present; a command with just one of them, or with neither,
    // passes.
    if(command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME) != null &&
      command.getOptionValue(RCVOptions.Options.ID) != null) {
      throw Result.invalidOptionException(
              RcvMessages.format("WF_INVALID_MUTUALLY_EXCLUSIVE3",
                      RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase(),
                      RCVOptions.Options.ID.getName().toLowerCase()));
    }
  }
}
