/*
 * Changes a recovery service subnet through the Recovery service client. A nested builder fills
 * the fields either from parsed command options or from fluent setters, and run() sends up to two
 * requests: first an update of name, subnets and NSGs, then a compartment move. After each request
 * it waits on the subnet's lifecycle state and throws if the state is still Updating or is
 * anything other than Active. When no endpoint is given, it is taken from the protected database
 * cache of the connection's database. The two static helpers build the SDK requests and can also
 * be called on their own.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.ChangeRecoveryServiceSubnetCompartmentDetails;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.UpdateRecoveryServiceSubnetDetails;
import com.oracle.bmc.recovery.requests.ChangeRecoveryServiceSubnetCompartmentRequest;
import com.oracle.bmc.recovery.requests.UpdateRecoveryServiceSubnetRequest;
import com.oracle.bmc.recovery.responses.ChangeRecoveryServiceSubnetCompartmentResponse;
import com.oracle.bmc.recovery.responses.UpdateRecoveryServiceSubnetResponse;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * This workflow is used to update a recovery service subnet fields or to change it's
 * compartment.
 *
 */
public class ConfigureRecoveryServiceSubnet extends Workflow<Void> {
    /**
     * May be null until run(), which fills it from the protected database cache when a connection
     * is present.
     */
    private String endpoint;
    private String id;
    private String compartmentId;
    private List<String> subnets;
    private List<String> nsgs;
    private String displayName;
    /**
     * Kept so run() can look up the endpoint; when null, the endpoint must come from the builder
     * or the command.
     */
    private Connection conn;
    private boolean isUpdatable;

    private ConfigureRecoveryServiceSubnet(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_RECOVERY_SERVICE_SUBNET, conn, ctx);
        this.conn = conn;
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private ConfigureRecoveryServiceSubnet recoveryServiceSubnet;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            recoveryServiceSubnet = new ConfigureRecoveryServiceSubnet(conn, context);
        }

        /**
         * Programmatic entry point. The subnet id is supplied here because there is no parsed
         * command; build() then skips option parsing and validation.
         */
        public Builder(Connection conn, ScriptRunnerContext context, String recoveryServiceSubnetId) {
            super(conn, context);
            recoveryServiceSubnet = new ConfigureRecoveryServiceSubnet(conn, context);
            recoveryServiceSubnet.id = recoveryServiceSubnetId;
        }

        /**
         * Setter values survive build() only when there is no parsed command, because build()
         * overwrites every field from the command options.
         */
        public Builder endpoint(String endpoint) {
            recoveryServiceSubnet.endpoint = endpoint;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            recoveryServiceSubnet.compartmentId = compartmentId;
            recoveryServiceSubnet.isUpdatable = true;
            return this;
        }

        public Builder displayName(String displayName) {
            recoveryServiceSubnet.displayName = displayName;
            recoveryServiceSubnet.isUpdatable = true;
            return this;
        }

        public Builder subnets(List<String> subnets) {
            recoveryServiceSubnet.subnets = subnets;
            recoveryServiceSubnet.isUpdatable = true;
            return this;
        }

        public Builder nsgs(List<String> nsgs) {
            recoveryServiceSubnet.nsgs = nsgs;
            recoveryServiceSubnet.isUpdatable = true;
            return this;
        }

        @Override
        public ConfigureRecoveryServiceSubnet build() {
            // A null command means the programmatic constructor was used, so the fields set
            // through the setters are returned unchanged.
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                // Each field is replaced by its option value, so an option that is absent leaves
                // that field null even if a setter ran earlier.
                recoveryServiceSubnet.endpoint = command.getOptionValue(RCVOptions.Options.ENDPOINT);
                recoveryServiceSubnet.id = command.getOptionValue(RCVOptions.Options.ID);
                recoveryServiceSubnet.compartmentId = command.getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
                recoveryServiceSubnet.displayName = command.getOptionValue(RCVOptions.Options.NAME);
                recoveryServiceSubnet.subnets = command.getOptionValue(RCVOptions.Options.SUBNETS);
                recoveryServiceSubnet.nsgs = command.getOptionValue(RCVOptions.Options.NETWORK_SECURITY_GROUPS);
                // Requires at least one change option; endpoint and id are not checked here. For
                // example, a command with only ID and ENDPOINT fails here instead of reaching
                // run() with nothing to do.
                if (recoveryServiceSubnet.compartmentId == null && recoveryServiceSubnet.displayName == null
                        && recoveryServiceSubnet.subnets == null && recoveryServiceSubnet.nsgs == null) {
                    String error = String.format("Please provide at least one of %s, %s, %s, %s",
                            RCVOptions.Options.COMPARTMENT_ID, RCVOptions.Options.NAME, RCVOptions.Options.SUBNETS,
                            RCVOptions.NETWORK_SECURITY_GROUPS_O);
                    throw Result.missingOptionException(error);
                }
            }
            return recoveryServiceSubnet;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * Runs the workflow to update one or more of recovery service subnet fields.
     *
     * @return null
     */
    @Override
    public Void run() {
        WorkflowLogger logger = this.getLogger();
        logger.info("Log file: " + logger.getLogFile());

        // The endpoint resolves in this order: the explicit value first, then the cache of the
        // database behind the connection. With both missing, the client manager gets a null
        // endpoint.
        if (this.endpoint == null && this.conn != null) {
            this.endpoint = RCVCommandBase.getDatabase(this.conn)
                    .getFleetAgentContext()
                    .getProtectedDatabaseCache().getEndpoint();
        }
        RecoveryClientManager recoveryClientManager = new RecoveryClientManager(this.endpoint, logger.getLogger());
        // Field updates are sent before the compartment move. When both kinds are requested, each
        // is sent and waited on in turn, so a failed update stops the run before the move.
        if (displayName != null || subnets != null || nsgs != null) {
            UpdateRecoveryServiceSubnetRequest request = ConfigureRecoveryServiceSubnet.updateRecoveryServiceSubnetRequest(id,
                    displayName, subnets, nsgs);
            UpdateRecoveryServiceSubnetResponse response = recoveryClientManager.updateRecoveryServiceSubnet(request);
            logger.log(Level.FINE, response.toString());
            logger.log(Level.INFO, "Updating recovery service subnet");
            // The lambda reads the subnet's current lifecycle state for the wait. The state that
            // the wait returns decides whether the step succeeded.
            LifecycleState state = recoveryClientManager.waitForResourceUpdate(600, 20,
                    () -> recoveryClientManager.getRecoveryServiceSubnet(this.id).getLifecycleState()
            );
            // A subnet still Updating after the wait is reported as a timeout. Any other state
            // besides Active is reported as an unexpected lifecycle status, with Active and
            // Updating given as the expected values.
            if (state.equals(LifecycleState.Updating)) {
                throw Result.updateResourceTimeout("recovery service subnet", this.id);
            } else if (!state.equals(LifecycleState.Active)) {
                throw Result.verifyLifecycleStatusError("recovery service subnet", state.getValue(), LifecycleState.Active.getValue(), LifecycleState.Updating.getValue());
            }
        }
        // The compartment move is independent of the update branch, so a run given only
        // compartmentId skips straight to here.
        if (compartmentId != null) {
            ChangeRecoveryServiceSubnetCompartmentRequest request = ConfigureRecoveryServiceSubnet.changeRecoveryServiceSubnetCompartmentRequest(id, compartmentId);
            ChangeRecoveryServiceSubnetCompartmentResponse response = recoveryClientManager.changeRecoveryServiceSubnetCompartment(request);
            logger.log(Level.FINE, response.toString());
            logger.log(Level.INFO, "Changing recovery service subnet compartment");
            // Same wait and state check as the update branch, applied after the compartment move.
            LifecycleState state = recoveryClientManager.waitForResourceUpdate(600, 20,
                    () -> recoveryClientManager.getRecoveryServiceSubnet(this.id).getLifecycleState()
            );
            if (state.equals(LifecycleState.Updating)) {
                throw Result.updateResourceTimeout("recovery service subnet", this.id);
            } else if (!state.equals(LifecycleState.Active)) {
                throw Result.verifyLifecycleStatusError("recovery service subnet", state.getValue(), LifecycleState.Active.getValue(), LifecycleState.Updating.getValue());
            }
        }
        // The workflow yields no value; failures surface as the exceptions thrown above.
        return null;
    }

    /**
     * Creates an {@link UpdateRecoveryServiceSubnetRequest} with the specified parameters.
     *
     * @param rssId The OCID of the recovery service subnet to update
     * @param displayName The display name to set for the recovery service subnet
     * @param subnets The subnets for the recovery service subnet
     * @param nsgs The NSGs for the recovery service subnet
     *
     * @return an {@link UpdateRecoveryServiceSubnetRequest} with the specified parameters
     */
    public static UpdateRecoveryServiceSubnetRequest updateRecoveryServiceSubnetRequest(String rssId,
                                                                                        String displayName,
                                                                                        List<String> subnets,
                                                                                        List<String> nsgs) {
        // Returns null when there is nothing to change. run() calls this only when at least one
        // argument is non-null, so it never receives null from here.
        if (displayName == null && subnets == null && nsgs == null) {
            return null;
        }
        UpdateRecoveryServiceSubnetDetails.Builder builder = new UpdateRecoveryServiceSubnetDetails.Builder();
        if (displayName != null) {
            builder.displayName(displayName);
        }
        // Empty lists are left out of the details instead of being sent. For example, subnets = []
        // with displayName and nsgs null passes the null check above but builds details with no
        // fields set.
        if (subnets != null && !subnets.isEmpty()) {
            builder.subnets(subnets);
        }
        if (nsgs != null && !nsgs.isEmpty()) {
            builder.nsgIds(nsgs);
        }

        // The details and the target subnet id are combined into one request. rssId is passed
        // through as given, without any check.
        return new UpdateRecoveryServiceSubnetRequest.Builder()
                .updateRecoveryServiceSubnetDetails(builder.build())
                .recoveryServiceSubnetId(rssId)
                .build();
    }

    /**
     * Creates a {@link ChangeRecoveryServiceSubnetCompartmentRequest} with the specified parameters.
     *
     * @param rssId The OCID of the recovery service subnet to move to the specified compartment
     * @param compartmentId The compartment ID to set for the recovery service subnet
     *
     * @return an {@link ChangeRecoveryServiceSubnetCompartmentRequest} with the specified parameters
     */
    public static ChangeRecoveryServiceSubnetCompartmentRequest changeRecoveryServiceSubnetCompartmentRequest(String rssId, String compartmentId) {
        // Only the target compartment goes into the details; the subnet being moved is named on
        // the request itself.
        ChangeRecoveryServiceSubnetCompartmentDetails details = new ChangeRecoveryServiceSubnetCompartmentDetails.Builder()
                .compartmentId(compartmentId)
                .build();
        return new ChangeRecoveryServiceSubnetCompartmentRequest.Builder()
                .recoveryServiceSubnetId(rssId)
                .changeRecoveryServiceSubnetCompartmentDetails(details)
                .build();
    }
}
