/*
 * Shows Recovery Service subnets: either the one looked up by its OCID, or the active ones found
 * by searching from a compartment, optionally filtered by display name. The nested Builder gathers
 * the id, name, compartment and endpoint from setters or from a parsed command. It fills a missing
 * compartment and endpoint from the connected database's protected database cache or from the
 * tenancy in the global metadata, then creates the RecoveryClientManager that run() uses. run()
 * prints each subnet's fields as aligned lines through the workflow logger, or as JSON when the
 * json flag was given.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnet;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnetSummary;
import com.oracle.bmc.recovery.requests.GetRecoveryServiceSubnetRequest;
import com.oracle.bmc.recovery.requests.ListRecoveryServiceSubnetsRequest;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;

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

public class ShowRecoveryServiceSubnet extends Workflow<Void> {
    /**
     * Starting compartment for the list search; build() fills it in when a parsed command gives
     * none.
     */
    private String compartmentId;
    private String recoveryServiceSubnetId;
    private String recoveryServiceSubnetName;
    private RecoveryClientManager recoveryClientManager;
    private Connection conn;
    /**
     * Set only from the json flag of a parsed command, so a workflow built through setters alone
     * prints plain lines.
     */
    private boolean printJson;

    /**
     * Keeps the connection locally as well as passing it to the superclass, because build() reads
     * it to decide where the compartment and endpoint defaults come from.
     */
    private ShowRecoveryServiceSubnet(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_RECOVERY_SERVICE_SUBNET, conn, ctx);
        this.conn = conn;
    }

    /**
     * Holds one workflow instance created in the constructor and filled in place, so each setter
     * writes straight into it and build() returns that same object.
     */
    public static class Builder extends Workflow.Builder<ShowRecoveryServiceSubnet.Builder> {
        private ShowRecoveryServiceSubnet showRecoveryServiceSubnet;
        /**
         * Kept on the builder rather than on the workflow, since it is only needed to construct
         * the RecoveryClientManager in build().
         */
        private String endpoint;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            showRecoveryServiceSubnet = new ShowRecoveryServiceSubnet(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            showRecoveryServiceSubnet = new ShowRecoveryServiceSubnet(conn, context);
        }

        public ShowRecoveryServiceSubnet.Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return self();
        }

        public ShowRecoveryServiceSubnet.Builder id(String id) {
            showRecoveryServiceSubnet.recoveryServiceSubnetId = id;
            return self();
        }

        public ShowRecoveryServiceSubnet.Builder compartmentId(String id) {
            showRecoveryServiceSubnet.compartmentId = id;
            return self();
        }

        public ShowRecoveryServiceSubnet.Builder name(String name) {
            showRecoveryServiceSubnet.recoveryServiceSubnetName = name;
            return self();
        }

        @Override
        public ShowRecoveryServiceSubnet build() {
            ParsedCommand command = getParsedCommand();
            // When a parsed command is present, every option is read from it and replaces what the
            // setters stored, even when the option is absent and the value becomes null.
            if (command != null) {
                showRecoveryServiceSubnet.compartmentId = (String) command.getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
                showRecoveryServiceSubnet.recoveryServiceSubnetName = (String) command.getOptionValue(RCVOptions.Options.NAME);
                showRecoveryServiceSubnet.recoveryServiceSubnetId = (String) command.getOptionValue(RCVOptions.Options.ID);
                showRecoveryServiceSubnet.printJson = command.isFlagSet(RCVOptions.Options.JSON);
                endpoint = (String) command.getOptionValue(RCVOptions.Options.ENDPOINT);
                // Compartment fallback order: with no connection, use the tenancy id; with a
                // connection, use the protected database cache's compartment, or the tenancy id if
                // the cache has none. A value that is still null ends in a missing-option error.
                // This fallback runs only for parsed commands, so a setter-built workflow keeps
                // whatever compartment it was given.
                if (showRecoveryServiceSubnet.compartmentId == null) {
                    if (showRecoveryServiceSubnet.conn == null) {
                        showRecoveryServiceSubnet.compartmentId = GlobalMetadata.load().getAuthentication().getTenancyId();
                        if (showRecoveryServiceSubnet.compartmentId == null) {
                            throw Result.missingOptionException(RcvMessages.format("WF_MISSING_COMPARTMENT_ID_OPTION", RCVOptions.Options.COMPARTMENT_ID.getName().toLowerCase()));
                        }
                    } else {
                        Database database = RCVCommandBase.getDatabase(showRecoveryServiceSubnet.conn);
                        ProtectedDatabaseCache protectedDatabaseCache = database.getFleetAgentContext().getProtectedDatabaseCache();
                        if (protectedDatabaseCache.getCompartmentId() == null) {
                            showRecoveryServiceSubnet.compartmentId = GlobalMetadata.load().getAuthentication().getTenancyId();
                            if (showRecoveryServiceSubnet.compartmentId == null) {
                                throw Result.missingOptionException(RcvMessages.format("WF_MISSING_COMPARTMENT_ID_OPTION", RCVOptions.Options.COMPARTMENT_ID.getName().toLowerCase()));
                            }
                        } else {
                            showRecoveryServiceSubnet.compartmentId = protectedDatabaseCache.getCompartmentId();
                        }
                    }
                }
            }

            // An endpoint from the command wins; otherwise a connected database supplies the one
            // cached for it, and with no connection the endpoint reaches RecoveryClientManager as
            // null.
            if (endpoint == null && showRecoveryServiceSubnet.conn != null) {
                endpoint = RCVCommandBase.getDatabase(showRecoveryServiceSubnet.conn).getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
            }
            // The client manager writes to the same underlying logger as the workflow.
            showRecoveryServiceSubnet.recoveryClientManager = new RecoveryClientManager(endpoint, showRecoveryServiceSubnet.getLogger().getLogger());
            return showRecoveryServiceSubnet;
        }

        @Override
        public ShowRecoveryServiceSubnet.Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        final WorkflowLogger logger = getLogger();
        logger.info("Log file: "+ logger.getLogFile());

        // Name and id select through different paths, so giving both is rejected before any
        // service call.
        if (recoveryServiceSubnetName != null && recoveryServiceSubnetId != null) {
            throw Result.invalidOptionException(RcvMessages.format("WF_INVALID_MUTUALLY_EXCLUSIVE3",
                    RCVOptions.Options.NAME.toString().toLowerCase(), RCVOptions.Options.ID.toString().toLowerCase()));
        }


        // An id leads to a direct get of one subnet; the compartment and name are not used on this
        // path.
        if (recoveryServiceSubnetId != null) {
            GetRecoveryServiceSubnetRequest request =
                    GetRecoveryServiceSubnetRequest.builder()
                            .recoveryServiceSubnetId(recoveryServiceSubnetId)
                            .build();
            RecoveryServiceSubnet subnet = recoveryClientManager.getRecoveryServiceSubnet(request);

            // A null result is reported as not found rather than raised as an error.
            if (subnet != null) {
                if (printJson) {
                    logJson(subnet);
                } else {
                    logger.log(Level.INFO, "Display Name:            " + subnet.getDisplayName());
                    logger.log(Level.INFO, "OCID:                    " + subnet.getId());
                    logger.log(Level.INFO, "Compartment ID:          " + subnet.getCompartmentId());
                    logger.log(Level.INFO, "Lifecycle State:         " + subnet.getLifecycleState());
                    logger.log(Level.INFO, "VCN ID:                  " + subnet.getVcnId());
                    logger.log(Level.INFO, "Subnets:                 " + subnet.getSubnets().toString());
                }
            } else {
                logger.log(Level.INFO, "No recovery service subnet found.");
            }
        } else {
            // Without an id, the list request is issued for each compartment that
            // getAllResourcesBySearchingAllCompartments visits starting from compartmentId, and
            // the per-compartment results come back as one list.
            List<RecoveryServiceSubnetSummary> summaryList =
                    recoveryClientManager.getAllResourcesBySearchingAllCompartments(compartmentId, compId ->
                            recoveryClientManager
                                    .getRecoveryServiceSubnets(createListRecoveryServiceSubnetsRequest(compId, recoveryServiceSubnetName)
                                    )
                    );

            if (!summaryList.isEmpty()) {
                if (printJson) {
                    logJson(summaryList);
                } else {
                    for (RecoveryServiceSubnetSummary summary : summaryList) {
                        logger.log(Level.INFO, "Display Name:            " + summary.getDisplayName());
                        logger.log(Level.INFO, "OCID:                    " + summary.getId());
                        logger.log(Level.INFO, "Compartment ID:          " + summary.getCompartmentId());
                        logger.log(Level.INFO, "Lifecycle State:         " + summary.getLifecycleState());
                        logger.log(Level.INFO, "VCN ID:                  " + summary.getVcnId());
                        logger.log(Level.INFO, "Subnets:                 " + summary.getSubnets().toString());
                        // A blank line separates consecutive subnets in the plain output.
                        logger.log(Level.INFO, "\n");
                    }
                }
            } else {
                logger.log(Level.INFO, "Cannot find any recovery service subnet with name " + recoveryServiceSubnetName + " in compartment " + compartmentId);
            }
        }

        return null;
    }

    /**
     * Builds the list request for one compartment, always limited to Active subnets; the
     * display-name filter is added only when a name was given, so a null name lists every active
     * subnet there.
     */
    private static ListRecoveryServiceSubnetsRequest createListRecoveryServiceSubnetsRequest(String compartmentId, String recoveryServiceSubnetName) {
        ListRecoveryServiceSubnetsRequest.Builder requestBuilder = ListRecoveryServiceSubnetsRequest.builder()
                .compartmentId(compartmentId)
                .lifecycleState(LifecycleState.Active);

        if (recoveryServiceSubnetName != null) {
            requestBuilder.displayName(recoveryServiceSubnetName);
        }

        return requestBuilder.build();
    }
}
