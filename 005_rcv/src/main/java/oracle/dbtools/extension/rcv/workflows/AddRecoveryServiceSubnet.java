package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.core.model.Subnet;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnet;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.oci.VirtualNetworkClientManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Workflow that registers an existing subnet as a recovery service subnet and waits for it to
 * become active.
 */
public class AddRecoveryServiceSubnet extends Workflow<RecoveryServiceSubnet> {
    private String vcnId;
    private String subnetId;
    private String displayName;
    private String compartmentId;
    private String endpoint;
    private RecoveryClientManager recoveryClientManager;
    private VirtualNetworkClientManager virtualNetworkClientManager;
    private Database database;
    private RecoveryServiceSubnet recoveryServiceSubnet;

    private AddRecoveryServiceSubnet(Connection conn, ScriptRunnerContext scriptRunnerContext) {
        super(RCVCommand.SubCommand.ADD_RECOVERY_SERVICE_SUBNET, conn, scriptRunnerContext);
    }

    /**
     * Builder that writes into one AddRecoveryServiceSubnet instance; build returns that same
     * instance.
     */
    public static class Builder extends Workflow.Builder<AddRecoveryServiceSubnet.Builder> {
        private AddRecoveryServiceSubnet addRecoveryServiceSubnet;

        /**
         * Constructor for the ADD RECOVERY SERVICE SUBNET workflow when the script runner is used.
         *
         * @param commandLine The command line arguments from ScriptRunner
         * @param conn The database connection.
         * @param scriptRunnerContext The script runner context used by sql+.
         */
        public Builder(ParsedCommand commandLine, Connection conn,
            ScriptRunnerContext scriptRunnerContext) {
            super(commandLine, conn, scriptRunnerContext);
            this.addRecoveryServiceSubnet = new AddRecoveryServiceSubnet(conn, scriptRunnerContext);
        }

        /**
         * Constructor for ADD RECOVERY SERVICE SUBNET, when the API is used.
         *
         * @param conn The database connection.
         * @param scriptRunnerContext The script runner context.
         * @param name The display name for the subnet.
         * @param subnetId The OCID of the subnet.
         */
        public Builder(Connection conn, ScriptRunnerContext scriptRunnerContext, String name, String subnetId) {
            super(conn, scriptRunnerContext);
            this.addRecoveryServiceSubnet = new AddRecoveryServiceSubnet(conn, scriptRunnerContext);
            this.addRecoveryServiceSubnet.displayName = name;
            this.addRecoveryServiceSubnet.subnetId = subnetId;
        }

        /**
         * Sets the VCN ID.
         * @param vcnId The VCN ID.
         * @return The Builder instance.
         */
        public Builder vcnId(String vcnId) {
            this.addRecoveryServiceSubnet.vcnId = vcnId;
            return this;
        }

        /**
         * Sets the compartment ID.
         * @param compartmentId The compartment ID.
         * @return The Builder instance.
         */
        public Builder compartmentId(String compartmentId) {
            this.addRecoveryServiceSubnet.compartmentId = compartmentId;
            return this;
        }

        /**
         * Sets the endpoint.
         * @param endpoint The endpoint.
         * @return The Builder instance.
         */
        public Builder endpoint(String endpoint) {
            this.addRecoveryServiceSubnet.endpoint = endpoint;
            return this;
        }

        /**
         * Builds and returns a AddRecoveryServiceSubnet Workflow.
         * @return The configured AddRecoveryServiceSubnet instance.
         */
        @Override
        public AddRecoveryServiceSubnet build() {
            ParsedCommand commandLine = getParsedCommand();
            if (commandLine != null) {
                // With a command line, these values replace any set through the setters or the API
                // constructor, even with null.
                this.addRecoveryServiceSubnet.vcnId = (String) commandLine.getOptionValue(RCVOptions.Options.VCN_ID);
                this.addRecoveryServiceSubnet.compartmentId = (String) commandLine.getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
                this.addRecoveryServiceSubnet.subnetId = (String) commandLine.getOptionValue(RCVOptions.Options.SUBNET_ID);
                this.addRecoveryServiceSubnet.displayName = (String) commandLine.getOptionValue(RCVOptions.Options.NAME);
                this.addRecoveryServiceSubnet.endpoint = (String) commandLine.getOptionValue(RCVOptions.Options.ENDPOINT);
            }
            return this.addRecoveryServiceSubnet;
        }

        @Override
        public AddRecoveryServiceSubnet.Builder self() {
            return this;
        }
    }


    @Override
    public void initState() {
        WorkflowLogger logger = getLogger();

        // Ensure endpoint not empty
        if (endpoint == null && getConnection() != null) {
            endpoint = RCVCommandBase.getDatabase(getConnection()).
                getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
        }

        // Initialize Recovery Client Manager
        this.recoveryClientManager = new RecoveryClientManager(endpoint, logger.getLogger());

        // Ensure VCN and Compartment ID retrieved
        if (this.vcnId == null || this.compartmentId == null) {
            // Initialize Virtual Network Client Manager to get information from subnet
            this.virtualNetworkClientManager = new VirtualNetworkClientManager(
                    GlobalMetadata.load().getAuthentication(), logger.getLogger());

            // Get subnet details
            Subnet subnet;
            try {
                subnet = this.virtualNetworkClientManager.getSubnet(this.subnetId);
            } catch (BmcException e) {
                // A lookup failure is reported as a missing option, naming the VCN ID first, else
                // the compartment ID, which is the one still unset.
                if (this.vcnId == null) {
                    throw Result.missingOptionException("Failed to find VCN ID, please provide it using -"
                        + RCVOptions.Options.VCN_ID);
                } else {
                    throw Result.missingOptionException("Failed to find COMPARTMENT ID, please provide it using -"
                            + RCVOptions.Options.COMPARTMENT_ID);
                }
            }

            // A null result is treated as an invalid subnet ID rather than a lookup failure.
            if (subnet == null) {
                throw Result.invalidOptionException(
                    RcvMessages.format(
                            "WF_INVALID_SUBNET_ID_OPTION",
                            RCVOptions.Options.SUBNET_ID.getName().toLowerCase(), this.subnetId
                    )
                );
            }

            // Only missing values are filled from the subnet; explicitly given IDs are kept even
            // if they differ from it.
            if (this.vcnId == null) {
                this.vcnId = subnet.getVcnId();
            }

            if (this.compartmentId == null) {
                this.compartmentId = subnet.getCompartmentId();
            }
        }
    }

    @Override
    public RecoveryServiceSubnet run() {
        WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());

        // recovery-service subnet creation operation
        logger.log(Level.INFO, "Creating recovery service subnet");
        initState();

        this.recoveryServiceSubnet =
                this.recoveryClientManager.createRecoveryServiceSubnet(
                    this.vcnId,
                    this.compartmentId,
                    this.displayName,
                    this.subnetId
                );

        // Wait for the recovery service subnet to be available
        logger.log(Level.INFO, "Verifying lifecycle state");
        // Waits using the arguments 600 and 20, replacing the stored subnet with the refreshed
        // copy whose state is checked below.
        this.recoveryServiceSubnet =
                this.recoveryClientManager.waitForRecoveryServiceSubnetUpdate(
                        this.recoveryServiceSubnet, 600, 20);

        // check response status
        LifecycleState lifeCycleState = this.recoveryServiceSubnet.getLifecycleState();
        // Still Creating after the wait is reported as a timeout; any state other than Active is
        // an error.
        if (lifeCycleState.equals(LifecycleState.Creating)) {
            throw Result.addResourceLifecycleStatusTmt("recovery_service_subnet");
        } else if (!lifeCycleState.equals(LifecycleState.Active)) {
            throw Result.verifyLifecycleStatusError("recovery_service_subnet",
                    lifeCycleState.toString(),
                    LifecycleState.Active.toString(),
                    LifecycleState.Creating.toString());
        }

        logger.log(Level.INFO, "The recovery service subnet ID is: " +
                this.recoveryServiceSubnet.getId());
        return this.recoveryServiceSubnet;
    }
}
