/*
 * Deletes a Recovery Service subnet by OCID and waits until the deletion finishes. The Builder
 * takes the OCID and endpoint from a parsed command, or from its constructor and the endpoint()
 * setter. With no endpoint, build() uses the endpoint cached for the connection's database. run()
 * fetches the subnet and acts by lifecycle state: states already being deleted are only logged,
 * Active or Failed triggers the delete-and-poll, and any other state is an error. It returns the
 * subnet as it was before deletion.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnet;
import com.oracle.bmc.recovery.responses.DeleteRecoveryServiceSubnetResponse;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVObjects;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class RemoveRecoveryServiceSubnet extends Workflow<RecoveryServiceSubnet> {
    private String id;
    /**
     * Captured once in the constructor and reused by run() and deleteRecoveryServiceSubnet().
     */
    private WorkflowLogger logger;
    private String endpoint;
    private RecoveryClientManager recoveryClientManager;
    /**
     * Kept so that build() can look up the cached endpoint when none was given.
     */
    private Connection conn;

    private RemoveRecoveryServiceSubnet(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.REMOVE_RECOVERY_SERVICE_SUBNET, conn, ctx);
        this.conn = conn;
        this.logger = getLogger();
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private RemoveRecoveryServiceSubnet removeRecoveryServiceSubnet;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.removeRecoveryServiceSubnet = new RemoveRecoveryServiceSubnet(conn, context);

        }

        public Builder(Connection conn, ScriptRunnerContext context, String ocid) {
            super(conn, context);
            this.removeRecoveryServiceSubnet = new RemoveRecoveryServiceSubnet(conn, context);
            this.removeRecoveryServiceSubnet.id = ocid;
        }

        public Builder endpoint(String endpoint) {
            this.removeRecoveryServiceSubnet.endpoint = endpoint;
            return this;
        }

        @Override
        public RemoveRecoveryServiceSubnet build() {
            ParsedCommand command = getParsedCommand();
            // Values from a parsed command overwrite both the constructor OCID and any endpoint
            // set through the setter.
            if (command != null) {
                this.removeRecoveryServiceSubnet.id = (String) command.getOptionValue(RCVOptions.Options.ID);
                this.removeRecoveryServiceSubnet.endpoint = (String) command.getOptionValue(RCVOptions.Options.ENDPOINT);
            }
            // The fallback applies only when a connection exists; otherwise the client is created
            // with a null endpoint.
            if (this.removeRecoveryServiceSubnet.endpoint == null
                    && this.removeRecoveryServiceSubnet.conn != null) {
                this.removeRecoveryServiceSubnet.endpoint = RCVCommandBase.getDatabase(
                        this.removeRecoveryServiceSubnet.conn)
                        .getFleetAgentContext()
                        .getProtectedDatabaseCache().getEndpoint();
            }
            return this.removeRecoveryServiceSubnet;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public RecoveryServiceSubnet run() {
        this.logger.info("Log file: " + this.logger.getLogFile());
        // The client is created here, and deleteRecoveryServiceSubnet() depends on it, so run()
        // must come first.
        this.recoveryClientManager = new RecoveryClientManager(endpoint, this.logger.getLogger());
        RecoveryServiceSubnet rss = this.recoveryClientManager.getRecoveryServiceSubnet(id);

        LifecycleState state = rss.getLifecycleState();
        switch (state) {
            case Deleting:
            case DeleteScheduled:
                this.logger.log(Level.FINE, "Recovery service subnet is already being deleted.");
                break;
            case Deleted:
                this.logger.log(Level.FINE, "Recovery service subnet has already been deleted.");
                break;
            case Active:
            case Failed:
                deleteRecoveryServiceSubnet();
                break;
            // Other states, such as Creating or Updating, abort with an invalid-state error before
            // anything is deleted.
            default:
                throw Result.removeResourceInvalidState(RCVObjects.RECOVERY_SERVICE_SUBNET, state);
        }
        // Returns the subnet as fetched before the delete, not its final state.
        return rss;
    }

    /**
     * Sends the delete by OCID and then polls; it must follow run(), which creates
     * recoveryClientManager.
     */
    public void deleteRecoveryServiceSubnet() {
        DeleteRecoveryServiceSubnetResponse response = this.recoveryClientManager
                .deleteRecoveryServiceSubnet(this.id);
        this.logger.log(Level.FINE, response.toString());

        this.logger.info("Waiting for recovery service subnet to be deleted");
        // Uses the arguments 600 and 20, and the supplier re-fetches the subnet's state on each
        // poll.
        LifecycleState state = this.recoveryClientManager.waitForResourceUpdate(600, 20,
                () -> this.recoveryClientManager.getRecoveryServiceSubnet(id).getLifecycleState());

        // Still Deleting after the wait is reported as a timeout; any other state except Deleted
        // is a lifecycle error that names Deleting and Deleted as expected.
        if (state.equals(LifecycleState.Deleting)) {
            throw Result.removeResourceTimeout(RCVObjects.RECOVERY_SERVICE_SUBNET, id);
        } else if (!state.equals(LifecycleState.Deleted)) {
            throw Result.verifyLifecycleStatusError("recovery service subnet", state.getValue(),
                    LifecycleState.Deleting.getValue(),
                    LifecycleState.Deleted.getValue());
        }
    }
}
