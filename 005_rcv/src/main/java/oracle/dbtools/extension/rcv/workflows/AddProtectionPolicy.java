package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.CreateProtectionPolicyDetails;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectionPolicy;
import com.oracle.bmc.recovery.requests.CreateProtectionPolicyRequest;
import com.oracle.bmc.recovery.responses.CreateProtectionPolicyResponse;

import java.sql.Connection;
import java.util.Date;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Workflow that creates a protection policy and waits for it to become active.
 */
public class AddProtectionPolicy extends Workflow<ProtectionPolicy> {
  private RecoveryClientManager recoveryClientManager;

  // Options
  private String endpoint;
  private int retentionPeriod;
  private String compartmentId;
  private String displayName;
  private Date policyLockedDateTime;

  /**
   * Builder that writes straight into one AddProtectionPolicy instance, so build returns the same
   * object each time it is called.
   */
  public static class Builder extends Workflow.Builder<AddProtectionPolicy.Builder> {
    private AddProtectionPolicy addProtectionPolicy;
    /**
     * Constructor for the ADD PROTECTION POLICY workflow when using the ScriptRunner.
     *
     * @param commandLine the command line
     * @param conn The database connection.
     * @param scriptRunnerContext The script runner context used by sql+.
     */
    public Builder(ParsedCommand commandLine, Connection conn, ScriptRunnerContext scriptRunnerContext) {
      super(commandLine, conn, scriptRunnerContext);
      this.addProtectionPolicy = new AddProtectionPolicy(conn, scriptRunnerContext);
    }

    /**
     * Constructor for the ADD PROTECTION POLICY workflow when using the API.
     *
     * @param conn                The database connection.
     * @param scriptRunnerContext The script runner context.
     * @param retentionPeriod          The retention time of backups in days.
     */
    public Builder(Connection conn, ScriptRunnerContext scriptRunnerContext, int retentionPeriod) {
      super(conn, scriptRunnerContext);
      this.addProtectionPolicy = new AddProtectionPolicy(conn, scriptRunnerContext);
      addProtectionPolicy.retentionPeriod = retentionPeriod;
    }

    /**
     * Sets the endpoint.
     *
     * @param endpoint The endpoint.
     * @return The Builder instance.
     */
    public Builder endpoint(String endpoint) {
      addProtectionPolicy.endpoint = endpoint;
      return this;
    }

    /**
     * Sets the display name.
     *
     * @param displayName The display name.
     * @return The Builder instance.
     */
    public Builder displayName(String displayName) {
      addProtectionPolicy.displayName = displayName;
      return this;
    }

    /**
     * Sets the compartment ID.
     *
     * @param compartmentId The compartment ID.
     * @return The Builder instance.
     */
    public Builder compartmentId(String compartmentId) {
      addProtectionPolicy.compartmentId = compartmentId;
      return this;
    }

    public Builder policyLockedDateTime(Date policyLockedDateTime){
      addProtectionPolicy.policyLockedDateTime = policyLockedDateTime;
      return this;
    }
    /**
     * Builds and returns the configured AddProtectionPolicy instance.
     *
     * @return The configured AddProtectionPolicy instance.
     */
    @Override
    public AddProtectionPolicy build() {
      ParsedCommand commandLine = getParsedCommand();
      if (commandLine != null) {
        // When a command line is present, its option values overwrite anything set through the
        // setters or the API constructor, including with null; unboxing a null retention period
        // throws here.
        addProtectionPolicy.retentionPeriod = (Integer) commandLine.getOptionValue(RCVOptions.Options.RETENTION_PERIOD);
        addProtectionPolicy.endpoint = (String) commandLine.getOptionValue(RCVOptions.Options.ENDPOINT);
        addProtectionPolicy.displayName = (String) commandLine.getOptionValue(RCVOptions.Options.NAME);
        addProtectionPolicy.compartmentId = (String) commandLine.getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
        addProtectionPolicy.policyLockedDateTime = (Date) commandLine.getOptionValue(RCVOptions.Options.POLICY_LOCKED_DATETIME);
      }
      return addProtectionPolicy;
    }

    @Override
    public Builder self() {
      return this;
    }
  }

  private AddProtectionPolicy(Connection conn, ScriptRunnerContext scriptRunnerContext) {
    super(RCVCommand.SubCommand.ADD_PROTECTION_POLICY, conn, scriptRunnerContext);
  }

  @Override
  public void initState() {

    // Ensure defaults are set for parameters not supplied
    if (this.displayName == null) {
      // Default names are time-stamped so repeated runs get distinct names.
      this.displayName = "protection_policy_" + Utils.getDateAsString();
    }

    if (this.compartmentId == null) {
      // Falls back to the tenancy ID as compartment; the command fails if neither is available.
      this.compartmentId =  GlobalMetadata.load().getAuthentication().getTenancyId();
      if (this.compartmentId == null) {
        throw Result.missingOptionException(
            RcvMessages.format (
                "WF_MISSING_COMPARTMENT_ID_OPTION",RCVOptions.Options.COMPARTMENT_ID.getName().toLowerCase())
        );
      }
    }

    // Without a connection and an explicit endpoint, the endpoint stays null and is passed to the
    // client manager as such.
    if (this.endpoint == null && getConnection() != null) {
      this.endpoint = RCVCommandBase.getDatabase(getConnection()).
          getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
    }

    this.recoveryClientManager = new RecoveryClientManager(endpoint, getLogger().getLogger());
  }

  /**
   * Executes the workflow to add a protection policy for the given database.
   *
   * @return The ProtectionPolicy object containing the full response of the created policy.
   */
  @Override
  public ProtectionPolicy run() {
    WorkflowLogger logger = getLogger();
    logger.log(Level.INFO, "Log file: " + logger.getLogFile());
    // initState runs inside run, so defaults are filled just before the request is built, not at
    // build time.
    initState();

    CreateProtectionPolicyRequest createRequest = createProtectionPolicyRequest();
    logger.log(Level.FINE, createRequest.toString());

    // Get protection policy response
    CreateProtectionPolicyResponse createResponse =
        this.recoveryClientManager.createProtectionPolicy(createRequest);
    logger.log(Level.FINE, createResponse.toString());

    // Ensure the policy was created
    logger.log(Level.INFO, "Waiting for policy to be created");
    ProtectionPolicy romPolicy = createResponse.getProtectionPolicy();
    String romPolicyId = romPolicy.getId();

    // Polls the policy's lifecycle state with the arguments 600 and 20 until it changes or polling
    // ends.
    LifecycleState romPolicyLifeCycleStatus = this.recoveryClientManager.waitForResourceUpdate(
                    600, 20,  () -> this.recoveryClientManager.getProtectionPolicy(romPolicyId).getLifecycleState());

    // Active is success; still Creating after the wait means a timeout; any other state is an
    // error.
    if (romPolicyLifeCycleStatus.equals(LifecycleState.Active)) {
      logger.log(Level.INFO, "The protection policy ID is: " + romPolicyId);
      return romPolicy;
    } else if (romPolicyLifeCycleStatus.equals(LifecycleState.Creating)) {
      throw Result.addResourceLifecycleStatusTmt("protection policy");
    } else {
      throw Result.verifyLifecycleStatusError("protection policy",
          romPolicyLifeCycleStatus.getValue(), LifecycleState.Active.getValue(),
          LifecycleState.Creating.getValue());
    }
  }

  /**
   * Creates the request for the CreateProtectionPolicy API.
   *
   * @return The CreateProtectionPolicyRequest object containing the details of the policy to create.
   */
  private CreateProtectionPolicyRequest createProtectionPolicyRequest() {

    CreateProtectionPolicyDetails.Builder detailsBuilder = new CreateProtectionPolicyDetails.Builder()
        .compartmentId(compartmentId)
        .displayName(displayName)
        .backupRetentionPeriodInDays(retentionPeriod);

    if (policyLockedDateTime != null) {
      // The lock time is sent as an RFC 3339 string and omitted entirely when not set.
      String rfc3339Format = Utils.getRFC3339Format(policyLockedDateTime);
      detailsBuilder.policyLockedDateTime(rfc3339Format);
    }

    return new CreateProtectionPolicyRequest.Builder()
        .body$(detailsBuilder.build())
        .build();
  }
}
