/*
 * Deletes a Recovery Service protection policy by OCID and waits until the deletion finishes. The
 * Builder takes the OCID and endpoint from a parsed command, or from its constructor and the
 * endpoint() setter. When no endpoint is given, build() falls back to the endpoint cached for the
 * connection's database. run() fetches the policy and refuses predefined policies. It then acts by
 * lifecycle state: states already being deleted are only logged, Active or Failed triggers the
 * delete-and-poll, and any other state is an error.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectionPolicy;
import com.oracle.bmc.recovery.requests.DeleteProtectionPolicyRequest;
import com.oracle.bmc.recovery.responses.DeleteProtectionPolicyResponse;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVObjects;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class RemoveProtectionPolicy extends Workflow<ProtectionPolicy> {
    /**
     * Identifies the policy both for the first lookup and for every state poll during deletion.
     */
    private String ocid;
    private String endpoint;
    /**
     * Created in run(), so deleteProtectionPolicy() works only after run() has set it.
     */
    private RecoveryClientManager recoveryClientManager;

    private RemoveProtectionPolicy(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.REMOVE_PROTECTION_POLICY, conn, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private RemoveProtectionPolicy removeProtectionPolicy;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.removeProtectionPolicy = new RemoveProtectionPolicy(conn, context);
        }

        /**
         * Programmatic entry that supplies the OCID directly; the endpoint can be set through
         * endpoint() or left for the fallback in build().
         */
        public Builder(Connection conn, ScriptRunnerContext context, String ocid) {
            super(conn, context);
            this.removeProtectionPolicy = new RemoveProtectionPolicy(conn, context);
            this.removeProtectionPolicy.ocid = ocid;
        }

        public Builder endpoint(String endpoint) {
            this.removeProtectionPolicy.endpoint = endpoint;
            return this;
        }

        @Override
        public RemoveProtectionPolicy build() {
            ParsedCommand command = getParsedCommand();
            // Values from a parsed command overwrite the constructor OCID and any endpoint set
            // through the setter.
            if (command != null) {
                this.removeProtectionPolicy.ocid = (String) command.getOptionValue(RCVOptions.Options.ID);
                this.removeProtectionPolicy.endpoint = (String) command.getOptionValue(RCVOptions.Options.ENDPOINT);
            }
            // If there is neither an endpoint nor a connection, endpoint stays null when run()
            // creates the client.
            if (this.removeProtectionPolicy.endpoint == null) {
                Connection conn = this.removeProtectionPolicy.getConnection();
                if (conn != null) {
                    // Fall back to the endpoint from the protected database cache.
                    this.removeProtectionPolicy.endpoint = RCVCommandBase.getDatabase(conn).getFleetAgentContext()
                            .getProtectedDatabaseCache().getEndpoint();
                }
            }
            return this.removeProtectionPolicy;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public ProtectionPolicy run() {
        WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());
        this.recoveryClientManager = new RecoveryClientManager(endpoint, logger.getLogger());
        ProtectionPolicy protectionPolicy = this.recoveryClientManager.getProtectionPolicy(ocid);

        // Predefined policies are rejected before any state check, so no delete request is ever
        // sent for them.
        if (protectionPolicy.getIsPredefinedPolicy()) {
            throw Result.configureDefaultProtectionPolicyError(protectionPolicy.getDisplayName());
        }

        LifecycleState state = protectionPolicy.getLifecycleState();
        switch (state) {
            case Deleting:
            case DeleteScheduled:
                logger.log(Level.FINE, "Protection policy is already being deleted.");
                break;
            case Deleted:
                logger.log(Level.FINE, "Protection policy has already been deleted.");
                break;
            case Active:
            case Failed:
                deleteProtectionPolicy();
                break;
            // States such as Creating or Updating land here and abort with an invalid-state error.
            default:
                throw Result.removeResourceInvalidState(RCVObjects.PROTECTION_POLICY, state);
        }

        // The returned object is the policy as fetched before deletion, so its state does not
        // reflect the delete.
        return protectionPolicy;
    }

    public void deleteProtectionPolicy() {
        WorkflowLogger logger = getLogger();

        DeleteProtectionPolicyRequest request = DeleteProtectionPolicyRequest.builder().protectionPolicyId(ocid)
                .build();
        logger.log(Level.FINE, request.toString());

        DeleteProtectionPolicyResponse response = this.recoveryClientManager
                .deleteProtectionPolicyRequest(request);
        logger.log(Level.FINE, response.toString());

        logger.info("Waiting for protection policy to be deleted");

        // Polls through the supplier, which re-fetches the policy each time, using the arguments
        // 600 and 20; the state it finally returns is judged below.
        LifecycleState state = this.recoveryClientManager.waitForResourceUpdate(600, 20,
                () -> this.recoveryClientManager.getProtectionPolicy(ocid).getLifecycleState());

        // Deleting after the wait is treated as a timeout, and any state other than Deleted is a
        // lifecycle error that names Deleting and Deleted as the expected values.
        if (state.equals(LifecycleState.Deleting)) {
            throw Result.removeResourceTimeout(RCVObjects.PROTECTION_POLICY, ocid);
        } else if (!state.equals(LifecycleState.Deleted)) {
            throw Result.verifyLifecycleStatusError("protection policy", state.getValue(), LifecycleState.Deleting.getValue(),
                    LifecycleState.Deleted.getValue());
        }
    }
}
