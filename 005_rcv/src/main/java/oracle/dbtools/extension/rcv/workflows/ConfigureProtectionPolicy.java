/*
 * Updates an existing Recovery Service protection policy: its compartment, display name, retention
 * period in days, or lock date-time. The builder collects values from a parsed command or from
 * fluent setters. When no endpoint is given but a connection exists, it uses the endpoint cached
 * for the protected database. run() fetches the policy, refuses predefined ones, then sends a
 * compartment move and a property update as separate requests. After each request it polls until
 * the policy leaves the Updating state. It returns the policy as fetched before any change.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.ChangeProtectionPolicyCompartmentDetails;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectionPolicy;
import com.oracle.bmc.recovery.model.UpdateProtectionPolicyDetails;
import com.oracle.bmc.recovery.requests.ChangeProtectionPolicyCompartmentRequest;
import com.oracle.bmc.recovery.requests.UpdateProtectionPolicyRequest;
import com.oracle.bmc.recovery.responses.ChangeProtectionPolicyCompartmentResponse;
import com.oracle.bmc.recovery.responses.UpdateProtectionPolicyResponse;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureProtectionPolicy extends Workflow<ProtectionPolicy> {

    /**
     * Option names listed in the error raised when a parsed command sets none of them.
     */
    private static final List<String> PROPERTIES = List.of(
        RCVOptions.Options.RETENTION_PERIOD.getName(),
        RCVOptions.Options.NAME.getName(),
        RCVOptions.Options.COMPARTMENT_ID.getName(),
        RCVOptions.Options.POLICY_LOCKED_DATETIME.getName());
    private Connection conn;
    private RecoveryClientManager recoveryClientManager;
    private String ocid;
    /**
     * -1 means the retention period was not given, and it is sent only when it differs from -1.
     */
    private int retentionPeriod = -1;
    private String compartmentId;
    private String displayName;
    private String endpoint;
    private Date policyLockedDateTime;

    /**
     * Set by any property setter, or by build() when it has a parsed command. When false, run()
     * fetches the policy and returns it unchanged.
     */
    private boolean isUpdatable;

    private ConfigureProtectionPolicy(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_PROTECTION_POLICY, conn, ctx);
        this.conn = conn;
    }

    public static class Builder extends Workflow.Builder<ConfigureProtectionPolicy.Builder> {

        private ConfigureProtectionPolicy configureProtectionPolicy;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            configureProtectionPolicy = new ConfigureProtectionPolicy(conn, context);
        }

        /**
         * Used without a parsed command. The policy id is passed directly, and properties come
         * from the setters below.
         */
        public Builder(Connection conn, ScriptRunnerContext context, String id) {
            super(conn, context);
            configureProtectionPolicy = new ConfigureProtectionPolicy(conn, context);
            configureProtectionPolicy.ocid = id;
        }

        public Builder endpoint(String endpoint) {
            configureProtectionPolicy.endpoint = endpoint;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            configureProtectionPolicy.compartmentId = compartmentId;
            configureProtectionPolicy.isUpdatable = true;
            return this;
        }

        public Builder retentionPeriod(int retentionPeriod) {
            configureProtectionPolicy.retentionPeriod = retentionPeriod;
            configureProtectionPolicy.isUpdatable = true;
            return this;
        }

        public Builder displayName(String displayName) {
            configureProtectionPolicy.displayName = displayName;
            configureProtectionPolicy.isUpdatable = true;
            return this;
        }

        public Builder policyLockedDatTime(Date policyLockedDateTime) {
            configureProtectionPolicy.policyLockedDateTime = policyLockedDateTime;
            configureProtectionPolicy.isUpdatable = true;
            return this;
        }

        @Override
        public ConfigureProtectionPolicy build() {
            ParsedCommand command = this.getParsedCommand();
            if (command != null) {
                configureProtectionPolicy.ocid = (String) command.getOptionValue(RCVOptions.Options.ID);

                String endpoint = (String) command.getOptionValue(RCVOptions.Options.ENDPOINT);
                
                // Assigned unconditionally, unlike the options below, so an absent option leaves
                // the lock date-time null.
                configureProtectionPolicy.policyLockedDateTime = (Date) command.getOptionValue(RCVOptions.Options.POLICY_LOCKED_DATETIME);

                if (endpoint != null) {
                    configureProtectionPolicy.endpoint = endpoint;
                }

                if (command.getOptionValue(RCVOptions.Options.RETENTION_PERIOD) != null) {
                    configureProtectionPolicy.retentionPeriod = (Integer) command
                        .getOptionValue(RCVOptions.Options.RETENTION_PERIOD);
                }

                if (command.getOptionValue(RCVOptions.Options.NAME) != null) {
                    configureProtectionPolicy.displayName = (String) command.getOptionValue(RCVOptions.Options.NAME);
                }

                if (command.getOptionValue(RCVOptions.Options.COMPARTMENT_ID) != null) {
                    configureProtectionPolicy.compartmentId = (String) command
                        .getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
                }

                // At least one changeable property is required. For example, a command giving only
                // an id and an endpoint fails here.
                if (configureProtectionPolicy.retentionPeriod == -1
                    && configureProtectionPolicy.displayName == null
                    && configureProtectionPolicy.compartmentId == null
                    && configureProtectionPolicy.policyLockedDateTime == null) {
                    throw Result.missingOptionException(
                        RcvMessages.format(
                            "WF_MISSING_PROVIDE_AT_LEAST_ONE_2",
                            String.join(", ",
                                PROPERTIES)));
                }

                // Any parsed command that passes the check above is marked updatable.
                configureProtectionPolicy.isUpdatable = true;
            }

            // Use fleet agent endpoint if no endpoint specified
            if (configureProtectionPolicy.endpoint == null && configureProtectionPolicy.conn != null) {
                // The endpoint comes from the protected-database data cached for this connection.
                // With neither an endpoint nor a connection, it stays null.
                configureProtectionPolicy.endpoint = RCVCommandBase.getDatabase(configureProtectionPolicy.conn)
                    .getFleetAgentContext()
                    .getProtectedDatabaseCache()
                    .getEndpoint();
            }

            return configureProtectionPolicy;
        }

        @Override
        public ConfigureProtectionPolicy.Builder self() {
            return this;
        }
    }

    @Override
    public ProtectionPolicy run() {
        WorkflowLogger logger = this.getLogger();
        logger.info("Log file: " + logger.getLogFile());

        // A client is created on each run with the resolved endpoint and this workflow's logger.
        this.recoveryClientManager = new RecoveryClientManager(this.endpoint, logger.getLogger());

        // Fetched once before any change. This object is what run() returns, so its fields show
        // the pre-update values.
        ProtectionPolicy protectionPolicy = recoveryClientManager.getProtectionPolicy(ocid);

        // Predefined policies are rejected before isUpdatable is checked, so even a run with
        // nothing to change fails for them.
        if (protectionPolicy.getIsPredefinedPolicy()) {
            throw Result.configureDefaultProtectionPolicyError(protectionPolicy.getDisplayName());
        }

        if (!this.isUpdatable) {
            logger.log(Level.FINE, "No new protection policy properties were specified. Nothing to do.");
            return protectionPolicy;
        }

        // The compartment move is sent first and must reach Active before the property update is
        // sent.
        if (this.compartmentId != null) {
            ChangeProtectionPolicyCompartmentRequest request = changeProtectionPolicyCompartmentRequest(ocid,
                this.compartmentId);
            logger.log(Level.FINE, request.toString());
            ChangeProtectionPolicyCompartmentResponse response = this.recoveryClientManager
                .changeProtectionPolicyCompartment(request);
            logger.log(Level.FINE, response.toString());
            logger.log(Level.INFO, "Changing policy compartment");
            // A state still Updating after polling counts as a timeout. Any state other than
            // Active raises an error naming the expected states.
            LifecycleState state = this.recoveryClientManager.waitForResourceUpdate(600, 20,
                () -> {
                    return recoveryClientManager.getProtectionPolicy(ocid).getLifecycleState();
                });
            if (state.equals(LifecycleState.Updating)) {
                throw Result.updateResourceTimeout("protection policy", ocid);
            }
            if (!state.equals(LifecycleState.Active)) {
                throw Result.verifyLifecycleStatusError(
                    "protection policy",
                    state.getValue(),
                    LifecycleState.Active.getValue(),
                    LifecycleState.Updating.getValue());
            }
        }

        // One request carries only the fields that were set. For example, a retention of 30 with
        // no name or lock sends just backupRetentionPeriodInDays = 30.
        if (this.retentionPeriod != -1 || this.displayName != null || this.policyLockedDateTime != null) {
            UpdateProtectionPolicyRequest request = updateProtectionPolicyRequest(ocid, retentionPeriod, displayName, policyLockedDateTime);
            logger.log(Level.FINE, request.toString());
            UpdateProtectionPolicyResponse response = this.recoveryClientManager.updateProtectionPolicy(request);
            logger.log(Level.FINE, response.toString());
            logger.log(Level.INFO, "Waiting for policy to be updated");
            LifecycleState state = this.recoveryClientManager.waitForResourceUpdate(600, 20,
                () -> {
                    return recoveryClientManager.getProtectionPolicy(ocid).getLifecycleState();
                });
            if (state.equals(LifecycleState.Updating)) {
                throw Result.updateResourceTimeout("protection policy", ocid);
            }
            if (!state.equals(LifecycleState.Active)) {
                throw Result.verifyLifecycleStatusError(
                    "protection policy",
                    state.getValue(),
                    LifecycleState.Active.getValue(),
                    LifecycleState.Updating.getValue());
            }
        }

        return protectionPolicy;
    }

    /**
     * Builder fields stay unset for omitted values, so the request changes only the supplied
     * properties. The lock date-time is sent as RFC 3339 text produced by Utils.
     */
    private static UpdateProtectionPolicyRequest updateProtectionPolicyRequest(String protectionPolicyId,
        int retentionPeriod, String displayName, Date policyLockedDateTime) {
        UpdateProtectionPolicyDetails.Builder builder = new UpdateProtectionPolicyDetails.Builder();

        if (retentionPeriod != -1) {
            builder = builder.backupRetentionPeriodInDays(retentionPeriod);
        }
        if (displayName != null) {
            builder = builder.displayName(displayName);
        }
        if (policyLockedDateTime != null) {
            builder = builder.policyLockedDateTime(Utils.getRFC3339Format(policyLockedDateTime));
        }

        return new UpdateProtectionPolicyRequest.Builder()
            .body$(builder.build())
            .protectionPolicyId(protectionPolicyId)
            .build();
    }

    /**
     * Returns null when no compartment is given. run() calls it only with a non-null compartment
     * id.
     */
    private static ChangeProtectionPolicyCompartmentRequest changeProtectionPolicyCompartmentRequest(
        String protectionPolicyId,
        String compartmentId) {
        if (compartmentId == null) {
            return null;
        }

        ChangeProtectionPolicyCompartmentDetails details = new ChangeProtectionPolicyCompartmentDetails.Builder()
            .compartmentId(compartmentId)
            .build();

        return new ChangeProtectionPolicyCompartmentRequest.Builder()
            .body$(details)
            .protectionPolicyId(protectionPolicyId)
            .build();
    }
}
