/*
 * Refreshes a protected database's recovery configuration by downloading the config bundle and
 * then running a fixed chain of steps through one executor: configuration, wallet, then log
 * archive destinations. In the migrate phase, two more steps follow: an RMAN configuration step
 * and a step that copies tnsnames, the wallet and the rcv conf file to every remote node. The
 * Builder resolves which database the workflow targets, and build rejects any instance whose
 * database name cannot be determined. The workflow shares a lock keyed on FETCH_CONFIG with a
 * timeout of 10.
 */
package oracle.dbtools.extension.rcv.workflows.updateconfiguration;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.rcvconf.Phase;
import oracle.dbtools.extension.rcv.models.rcvconf.RcvConf;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.workflows.MultiStepWorkflowExecutor;
import oracle.dbtools.extension.rcv.workflows.ProtectedDatabaseWorkflow;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.ConfigureRMANStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class UpdateZRCVConfig extends ProtectedDatabaseWorkflow<Void> {
    public static boolean REQUIRES_CONNECTION = false;

    /**
     * Only the connection constructor sets this field, and both run and propagateConfigFiles
     * dereference it, so an instance that keeps the name-only constructor would fail there.
     */
    private Database database;

    private UpdateZRCVConfig(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.FETCH_CONFIG, conn, ctx);
        this.database = getDatabase();
    }

    /**
     * The builders call this with a null name when no connection is given, so build must then
     * either swap in a connection-backed instance or throw.
     */
    private UpdateZRCVConfig(String dbUniqueName, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.FETCH_CONFIG, dbUniqueName, ctx);
    }

    public static class Builder extends Workflow.Builder<UpdateZRCVConfig.Builder> {
        private UpdateZRCVConfig updateconfig;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            if (conn == null) {
                updateconfig = new UpdateZRCVConfig((String) null, context);
            }
            else {
                updateconfig = new UpdateZRCVConfig(conn, context);
            }
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            if (conn == null) {
                updateconfig = new UpdateZRCVConfig((String) null, context);
            }
            else {
                updateconfig = new UpdateZRCVConfig(conn, context);
            }
        }

        @Override
        public UpdateZRCVConfig build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                // For example, with a db unique name option and no live connection, the cache OCID
                // decides the error: a null OCID gives PD_DB_NOT_ONBOARDED, and otherwise the
                // error reports CONNECTION_FAILED as a missing option.
                String dbUniqueName = (String) command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
                if (dbUniqueName != null) {
                    // Try to find a connection with the dbUniqueName.
                    Optional<Connection> connOptional = RCVCommandBase.getConnection(dbUniqueName);
                    if (!connOptional.isPresent()) {
                        if (FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache().getOcid() == null) {
                            throw new FleetAgentException(ErrorCode.PD_DB_NOT_ONBOARDED, RcvMessages.format("PD_DB_NOT_ONBOARDED", dbUniqueName));
                        } else {
                            throw Result.missingOptionException(RcvMessages.get("CONNECTION_FAILED"));
                        }
                    }
                    // The instance made in the builder's constructor is discarded here, and only
                    // its script runner context is carried over to the new one.
                    updateconfig = new UpdateZRCVConfig(connOptional.get(), updateconfig.getContext());
                }
                // A parsed command must identify a database, either through the option or through
                // the connection. With no parsed command the connection must identify it.
                if (updateconfig.getDbUniqueName() == null) {
                    throw Result.missingOptionException(
                        RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION",
                            RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
                }
            }
            else if (updateconfig.getDbUniqueName() == null) {
                // With no parsed command there is no option to fall back on, so the connection
                // alone must identify the database.
                throw Result.missingOptionException(RcvMessages.format("NULL_CONNECTION"));
            }

            return updateconfig;
        }

        @Override
        public UpdateZRCVConfig.Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        List<Step<?>> steps = new ArrayList<>();
        WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());
        String dbUniqueName = database.getDbUniqueName();
        String protectedDatabaseId = database.getOcid();
        FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        String endpoint = protectedDatabaseCache.getEndpoint();
        // This runs before any step object is created, and UpdateWalletStep reads the rcv conf and
        // the protected database cache in its constructor, so the order of these lines decides
        // what state that step captures.
        ConfigurationManager.downloadAndUnzipConfigBundle(endpoint, protectedDatabaseId, fleetAgentContext.getTnsAdmin());
        steps.add(new UpdateConfigurationStep(dbUniqueName, protectedDatabaseId, logger));
        steps.add(new UpdateWalletStep(dbUniqueName, logger));
        steps.add(new UpdateLogArchiveDestinationsStep(getConnection(), logger));

        // Configure the rman credential in migrate phase
        RcvConf rcvConf = ConfigurationManager.getRcvConf(dbUniqueName);
        // The phase is read once, while the step list is being built and before any step has run.
        if (rcvConf.getPhase().equals(Phase.MIGRATE)) {
            steps.add(new ConfigureRMANStep(getConnection(), logger));
            // Wrapping the copy as a lambda step keeps it in the executor's ordering, after
            // ConfigureRMANStep, instead of running it immediately while the list is built.
            steps.add(() -> {
                propagateConfigFiles();
                return null;});
        }
        MultiStepWorkflowExecutor.run(steps, logger, true);
        return null;
    }

    @Override
    public String getLockFileName() {
        // For example, this yields the locks directory joined with the FETCH_CONFIG constant's
        // string form plus ".lock". That is a different file from the update_wallet.lock taken
        // inside UpdateWalletStep, so the wallet step holds its own lock nested within this one.
        return String.join(File.separator, FleetAgentContext.get(getDbUniqueName()).getLocksDirectory(),
                RCVCommand.SubCommand.FETCH_CONFIG + ".lock");
    }

    @Override
    public int getLockTimeout() {
        return 10;
    }

    /**
     * Copies the tnsnames file, the wallet and the rcvconf file to the remote database nodes.
     */
    public void propagateConfigFiles() {
        List<String> remoteNodes = database.getDatabaseMetadataCache().getRemoteHostNames();
        WorkflowLogger logger = getLogger();

        String tnsnamesPath = database.getFleetAgentContext().getTnsnamesPath();
        String walletPath = database.getFleetAgentContext().getWalletLocation();
        String rcvConfTxt = database.getFleetAgentContext().getRcvConfFile();

        // The wallet location is copied like the two files, as a single path passed to
        // SshHelper.copy.
        List<String> filePaths = List.of(tnsnamesPath, walletPath, rcvConfTxt);

        // Each node gets a fresh SSH connection from RCVContext, and each path is copied to the
        // same path on the remote host. If there are no remote host names, nothing is copied.
        for (String remoteNode: remoteNodes) {
            SshHelper sshHelper = RCVContext.getSshConnection(remoteNode, logger.getLogger());
            for(String filePath: filePaths) {
                sshHelper.copy(filePath, filePath);
            }
        }
    }
}
