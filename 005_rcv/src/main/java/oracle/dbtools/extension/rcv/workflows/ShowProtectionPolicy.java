/*
 * Shows Recovery Service protection policies, either as a sorted list or as one policy by OCID,
 * printed as text or JSON. The Builder collects the compartment, name, ID and endpoint from setter
 * methods or from a parsed command. It defaults a missing compartment and endpoint and creates the
 * RecoveryClientManager that run() depends on, so run() must be called on a workflow returned by
 * build(). Without an ID, run() searches compartments starting from compartmentId, optionally
 * filtered by name, then removes duplicates by OCID and sorts by retention before printing. With
 * an ID it fetches and prints that single policy. run() always returns null.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.ProtectionPolicy;
import com.oracle.bmc.recovery.model.ProtectionPolicySummary;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ShowProtectionPolicy extends Workflow<Void> {

  /**
   * Starting compartment for the list search; it is ignored when an ID is given.
   */
  private String compartmentId;
  private String protectionPolicyName;
  private String protectionPolicyId;
  private RecoveryClientManager recoveryClientManager;
  /**
   * May be null. When present, build() uses it to default the compartment and endpoint from the
   * protected database cache.
   */
  private Connection conn;
  private WorkflowLogger logger;
  private boolean printJson;

  private ShowProtectionPolicy(Connection conn, ScriptRunnerContext context) {
    super(RCVCommand.SubCommand.SHOW_PROTECTION_POLICY, conn, context);
    this.conn = conn;
    this.logger = getLogger();
  }

  public static class Builder extends Workflow.Builder<ShowProtectionPolicy.Builder> {
    private ShowProtectionPolicy showProtectionPolicy;
    /**
     * Kept on the builder rather than the workflow, because it is only needed to construct the
     * client manager in build().
     */
    private String endpoint;

    public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
      super(command, conn, context);
      showProtectionPolicy = new ShowProtectionPolicy(conn, context);
    }

    public Builder(Connection conn, ScriptRunnerContext context) {
      super(conn, context);
      showProtectionPolicy = new ShowProtectionPolicy(conn, context);
    }

    /**
     * set the endpoint option for this Workflow
     * @param endpoint the recovery service endpoint
     * @return Builder
     */
    public ShowProtectionPolicy.Builder endpoint(String endpoint) {
      this.endpoint = endpoint;
      return self();
    }

    /**
     * These setters serve builds without a parsed command. In that case build() applies no
     * compartment default and no name/ID exclusivity check, so values are used exactly as set.
     */
    public ShowProtectionPolicy.Builder compartmentId(String id) {
      showProtectionPolicy.compartmentId = id;
      return this;
    }

    public ShowProtectionPolicy.Builder id(String id) {
      showProtectionPolicy.protectionPolicyId = id;
      return this;
    }

    public ShowProtectionPolicy.Builder name(String name) {
      showProtectionPolicy.protectionPolicyName = name;
      return this;
    }

    /**
     * builds a show protection policy workflow
     * @return ShowProtectionPolicy
     */
    @Override
    public ShowProtectionPolicy build() {
      ParsedCommand command = getParsedCommand();

      if (command != null) {
        // Command options overwrite anything set through the setters, including with null when an
        // option is absent.
        showProtectionPolicy.compartmentId = (String) command.getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
        showProtectionPolicy.protectionPolicyName = (String) command.getOptionValue(RCVOptions.Options.NAME);
        showProtectionPolicy.protectionPolicyId = (String) command.getOptionValue(RCVOptions.Options.ID);

        showProtectionPolicy.printJson = command.isFlagSet(RCVOptions.Options.JSON);
        this.endpoint = (String) command.getOptionValue(RCVOptions.Options.ENDPOINT);
        // A name filter and an ID select different paths in run(), so giving both is rejected.
        if (showProtectionPolicy.protectionPolicyName != null && showProtectionPolicy.protectionPolicyId != null) {
          throw Result.invalidOptionException(RcvMessages.format("WF_INVALID_MUTUALLY_EXCLUSIVE3",
                  RCVOptions.Options.NAME.getName().toLowerCase(),
                  RCVOptions.Options.ID.getName().toLowerCase()));
        }
        // Compartment default order: without a connection, the tenancy ID is used. With a
        // connection, the cache's compartment is used, falling back to the tenancy ID when the
        // cache has none. If the chosen value is still null, a missing-option error is thrown.
        if (showProtectionPolicy.compartmentId == null){
          if (showProtectionPolicy.conn == null) {
            showProtectionPolicy.compartmentId = GlobalMetadata.load().getAuthentication().getTenancyId();
            if (showProtectionPolicy.compartmentId == null) {
              throw Result.missingOptionException(RcvMessages.format("WF_MISSING_COMPARTMENT_ID_OPTION",
                      RCVOptions.Options.COMPARTMENT_ID.getName().toLowerCase()));
            }
          } else {
            Database database = RCVCommandBase.getDatabase(showProtectionPolicy.conn);
            ProtectedDatabaseCache protectedDatabaseCache = database.getFleetAgentContext().getProtectedDatabaseCache();
            if (protectedDatabaseCache.getCompartmentId() == null) {
              showProtectionPolicy.compartmentId = GlobalMetadata.load().getAuthentication().getTenancyId();
              if (showProtectionPolicy.compartmentId == null) {
                throw Result.missingOptionException(RcvMessages.format("WF_MISSING_COMPARTMENT_ID_OPTION",
                        RCVOptions.Options.COMPARTMENT_ID.getName().toLowerCase()));
              }
            } else {
              showProtectionPolicy.compartmentId = protectedDatabaseCache.getCompartmentId();
            }
          }
        }
      }

      // Without a connection and without an ENDPOINT value, endpoint stays null and is passed to
      // the client manager as is.
      if ( endpoint == null && showProtectionPolicy.conn != null) {
        endpoint = RCVCommandBase.getDatabase(showProtectionPolicy.conn).getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
      }

      // set up recovery service client
      showProtectionPolicy.recoveryClientManager = new RecoveryClientManager(endpoint, showProtectionPolicy.getLogger().getLogger());
      return showProtectionPolicy;
    }

    @Override
    public ShowProtectionPolicy.Builder self() {
      return this;
    }
  }

  @Override
  public Void run() {
    WorkflowLogger logger = this.getLogger();
    // print log file
    logger.info("Log file: " + logger.getLogFile());
    List<ProtectionPolicySummary> summaryList = new ArrayList<>();
    // Absence of an ID selects the list path, which returns on its own; only an ID reaches the
    // single-policy fetch below.
    if (protectionPolicyId == null) {
      if (protectionPolicyName == null) {
        // The lambda is called once per compartment ID supplied by the search, and each call
        // returns that compartment's policies.
        summaryList = this.recoveryClientManager.getAllResourcesBySearchingAllCompartments(this.compartmentId,
                compId -> recoveryClientManager.getProtectionPolicies(compId));
      } else {
        summaryList = this.recoveryClientManager.getAllResourcesBySearchingAllCompartments(this.compartmentId,
                compId -> recoveryClientManager.getProtectionPoliciesByName(protectionPolicyName, compId));
      }
      // The same policy can be returned from more than one compartment. Keying by OCID and keeping
      // the first occurrence leaves one copy of each. The resulting order is not meaningful, which
      // is why the list is sorted next.
      if(summaryList != null && !summaryList.isEmpty()) {
        summaryList = new ArrayList<>(summaryList.stream()
                .collect(Collectors.toMap(ProtectionPolicySummary::getId, Function.identity(), (existing, replacement) -> existing))
                .values());
      }
      if (summaryList != null && !summaryList.isEmpty()) {
        // sort list by retention period in descending order
        summaryList.sort(java.util.Comparator.comparingInt(ProtectionPolicySummary::getBackupRetentionPeriodInDays).reversed());
        if (printJson) {
          logJson(summaryList);
        } else {

          for (ProtectionPolicySummary protectionPolicySummary : summaryList) {
            logger.log(Level.INFO, "Display Name:            " + protectionPolicySummary.getDisplayName());
            if(protectionPolicySummary.getCompartmentId() != null) {
              logger.log(Level.INFO, "Compartment ID:          " + protectionPolicySummary.getCompartmentId());
            }
            logger.log(Level.INFO, "OCID:                    " + protectionPolicySummary.getId());
            logger.log(Level.INFO, "Backup Retention Period: " + protectionPolicySummary.getBackupRetentionPeriodInDays() + " days\n");
            if(protectionPolicySummary.getPolicyLockedDateTime() != null){
              logger.log(Level.INFO, "Policy locked:           " + protectionPolicySummary.getPolicyLockedDateTime());
            }
          }
        }
      } else {
        // Reached when the search returned null or an empty list.
        logger.log(Level.INFO, "No protection policies found for compartment " + compartmentId);
      }
      return null;
    }

    ProtectionPolicy protectionPolicy = this.recoveryClientManager.getProtectionPolicy(protectionPolicyId);

    // A null lookup result prints a not-found message instead of throwing, and the method still
    // returns null.
    if (protectionPolicy == null) {
      logger.log(Level.INFO,String.format("No protection policy found with ID %s.", protectionPolicyId));
    } else if (printJson) {
      logJson(protectionPolicy);
    }

    else {
      logger.log(Level.INFO,"Display Name:            " + protectionPolicy.getDisplayName());
      logger.log(Level.INFO,"Lifecycle State:         " + protectionPolicy.getLifecycleState());
      if(protectionPolicy.getCompartmentId() != null) {
        logger.log(Level.INFO,"Compartment ID:          " + protectionPolicy.getCompartmentId());
      }
      logger.log(Level.INFO,"OCID:                    " + protectionPolicy.getId());
      logger.log(Level.INFO,"Backup Retention Period: " + protectionPolicy.getBackupRetentionPeriodInDays() + " days");
      if( protectionPolicy.getPolicyLockedDateTime() != null) {
        logger.log(Level.INFO,"Policy locked:           " + protectionPolicy.getPolicyLockedDateTime());
      }
    }

    return null;
  }

}
