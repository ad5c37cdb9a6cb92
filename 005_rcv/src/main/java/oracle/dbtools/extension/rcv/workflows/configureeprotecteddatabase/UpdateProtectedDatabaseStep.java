/*
 * Applies pending changes to one protected database through the recovery service. The fluent
 * setters collect the changes before run() is called: body fields go into one shared update
 * builder, and a compartment move becomes a separate prepared request. run() sends the body update
 * first and waits for the database to settle. It then submits the compartment move, if one was
 * set, and polls the lifecycle state again. Failures and unexpected end states are raised as
 * Result exceptions.
 */
package oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase;

import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnetInput;
import com.oracle.bmc.recovery.model.UpdateProtectedDatabaseDetails;
import com.oracle.bmc.recovery.requests.ChangeProtectedDatabaseCompartmentRequest;
import com.oracle.bmc.recovery.responses.ChangeProtectedDatabaseCompartmentResponse;

import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

public class UpdateProtectedDatabaseStep implements Step<Void> {
    private RecoveryClientManager recoveryClientManager;
    private WorkflowLogger logger;
    private String protectedDatabaseId;
    private char[] password;
    private Boolean realtimeRedo;
    private String protectionPolicyId;
    private String compartmentId;
    private List<RecoveryServiceSubnetInput> recoverySubnets;

    /**
     * Only the fields whose setters were called are set here; run() builds it once, so later
     * setter calls after run() have no effect on that update.
     */
    private UpdateProtectedDatabaseDetails.Builder bodyBuilder = UpdateProtectedDatabaseDetails.builder();
    private ChangeProtectedDatabaseCompartmentRequest changeCompartmentRequest = null;
    /**
     * Set by every body setter; when it stays false, run() skips the update call entirely, so a
     * step that only moves compartments sends no update request.
     */
    private boolean requiresUpdate;
    private boolean compartmentRequiresUpdate;

    public UpdateProtectedDatabaseStep(String endpoint, String protectedDatabaseId, WorkflowLogger logger) {
        this.protectedDatabaseId = protectedDatabaseId;
        this.recoveryClientManager = new RecoveryClientManager(endpoint, logger.getLogger());
        this.logger = logger;
    }

    public UpdateProtectedDatabaseStep password(char[] password) {
        this.password = password;
        // The request body takes a String, so the char array is copied into one here.
        this.bodyBuilder.password(new String(password));
        requiresUpdate = true;

        return this;
    }

    public UpdateProtectedDatabaseStep protectionPolicyId(String protectionPolicyId) {
        this.protectionPolicyId = protectionPolicyId;
        this.bodyBuilder.protectionPolicyId(protectionPolicyId);
        requiresUpdate = true;

        return this;
    }

    public UpdateProtectedDatabaseStep recoveryServiceSubnets(List<RecoveryServiceSubnetInput> recoverySubnets) {
        // A null or empty list leaves the recovery subnets unchanged
        if (recoverySubnets != null && !recoverySubnets.isEmpty()) {
            this.recoverySubnets = recoverySubnets;
            this.bodyBuilder.recoveryServiceSubnets(recoverySubnets);
            requiresUpdate = true;
        }
        return this;
    }

    public UpdateProtectedDatabaseStep realtimeRedo(boolean realtimeRedo) {
        this.realtimeRedo = realtimeRedo;
        this.bodyBuilder.isRedoLogsShipped(realtimeRedo);
        requiresUpdate = true;

        return this;
    }

    public UpdateProtectedDatabaseStep compartmentId(String compartmentId) {
        this.compartmentId = compartmentId;
        // The request is prepared right away from the id given to the constructor; calling this
        // again replaces it, and run() checks this request rather than compartmentRequiresUpdate.
        this.changeCompartmentRequest = recoveryClientManager.changeProtectedDatabaseCompartmentRequest(protectedDatabaseId, compartmentId);
        compartmentRequiresUpdate = true;
        return this;
    }

    @Override
    public Void run() {
        // The body update runs before the compartment move, so an error thrown here stops the move
        // from being attempted.
        if (requiresUpdate) {
            UpdateProtectedDatabaseDetails updateProtectedDatabaseDetails = this.bodyBuilder.build();

            try {
                recoveryClientManager.updateProtectedDatabase(updateProtectedDatabaseDetails,
                        protectedDatabaseId);

                logger.log(Level.FINE, "Waiting for protected database state to change to Active...");

                // The state of the returned database decides the outcome; 300 and 5 are passed as
                // the wait limits.
                ProtectedDatabase db = recoveryClientManager.waitForProtectedDatabaseUpdate(protectedDatabaseId, 300, 5);
                // Active and DeleteScheduled both count as success; any other state, such as still
                // Updating, is reported as a timeout.
                if (!db.getLifecycleState().equals(LifecycleState.Active) && !db.getLifecycleState().equals(LifecycleState.DeleteScheduled)) {
                    throw Result.updateResourceTimeout("protected database", protectedDatabaseId);
                }

                logger.log(Level.FINE, "Successfully updated protected database.");
            } catch (BmcException e) {
                // Service errors from either the update or the wait are logged with full detail
                // and rethrown with the database id attached.
                Workflow.logException(e, logger.getLogger());
                throw Result.updProtectedDatabaseHttpError(protectedDatabaseId, e);
            }
        }

        if (this.changeCompartmentRequest != null) {
            logger.log(Level.FINE, changeCompartmentRequest.toString());
            ChangeProtectedDatabaseCompartmentResponse response = recoveryClientManager.changeProtectedDatabaseCompartment(this.changeCompartmentRequest);
            logger.log(Level.FINE, response.toString());
            logger.log(Level.INFO, "Changing protected database compartment");

            // Each poll fetches the protected database again through the lambda and returns only
            // its lifecycle state, with 600 and 20 as the wait limits.
            LifecycleState state = recoveryClientManager.waitForResourceUpdate(600,
                    20,
                    () -> recoveryClientManager.getProtectedDatabase(
                            this.protectedDatabaseId).getLifecycleState());
            // Still Updating after the wait means the move did not finish in time; any other
            // non-Active state is a lifecycle error that names Active and Updating as the expected
            // values.
            if (state.equals(LifecycleState.Updating)) {
                throw Result.updateResourceTimeout("protected database", this.protectedDatabaseId);
            }
            if (!state.equals(LifecycleState.Active)) {
                throw Result.verifyLifecycleStatusError("protected database",
                        state.getValue(),
                        LifecycleState.Active.getValue(),
                        LifecycleState.Updating.getValue());
            }
        }

        return null;
    }
}
