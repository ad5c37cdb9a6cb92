/*
 * Reconciles this database's redo-shipping parameters, log_archive_config and the
 * log_archive_dest_n destinations, with the desired state held in its RcvConf. run acts only when
 * the protected database has an OCID, the conf phase is MIGRATE or MIGRATION_CLEANUP, and the
 * Recovery service reports redo logs as shipped. It first merges the dg_config names and rewrites
 * log_archive_config if they differ, then merges the destination groups to clear, reuse or
 * allocate destination parameters. The connection, db unique name, conf and cache are fixed in the
 * constructor, and the current log_archive_config is read lazily once and then reused.
 */
package oracle.dbtools.extension.rcv.workflows.updateconfiguration;

import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.LogArchiveConfig;
import oracle.dbtools.extension.rcv.models.LogArchiveDestination;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.rcvconf.Action;
import oracle.dbtools.extension.rcv.models.rcvconf.CurrentState;
import oracle.dbtools.extension.rcv.models.rcvconf.LogArchiveDestinationGroupAction;
import oracle.dbtools.extension.rcv.models.rcvconf.Phase;
import oracle.dbtools.extension.rcv.models.rcvconf.RcvConf;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.Workflow;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

public class UpdateLogArchiveDestinationsStep implements Step<Void> {
    private Connection conn;
    private String dbUniqueName;
    private ProtectedDatabaseCache cache;
    private RcvConf rcvConf;
    /**
     * Null until getCurrentLogArchiveConfig first runs; after that the same snapshot is reused, so
     * run and getUpdatedLogArchiveConfig compare against one reading even if the database changes
     * in between.
     */
    private LogArchiveConfig currentLogArchiveConfig;
    private WorkflowLogger logger;

    public UpdateLogArchiveDestinationsStep(Connection conn, WorkflowLogger logger) {
        this.conn = conn;
        // The db unique name is read first because the conf and cache lookups below are keyed by
        // it, so the connection must already be usable when the step is constructed.
        this.dbUniqueName = RCVCommandBase.getDbUniqueName(this.conn);
        this.rcvConf = ConfigurationManager.getRcvConf(dbUniqueName);
        this.cache = RCVCommandBase.getProtectedDatabaseCache(dbUniqueName);
        this.logger = logger;
    }

    public LogArchiveConfig getCurrentLogArchiveConfig() {
        if (this.currentLogArchiveConfig == null)
            this.currentLogArchiveConfig = LogArchiveConfig.getCurrentLogArchiveConfig(conn);
        return this.currentLogArchiveConfig;
    }

    @Override
    public Void run() {
        // Any other phase, or a database without an OCID, makes the step return null without
        // querying the service or touching any parameter.
        if (cache.getOcid() != null && (rcvConf.getPhase().equals(Phase.MIGRATE)
                                        || rcvConf.getPhase().equals(Phase.MIGRATION_CLEANUP))) {
            RecoveryClientManager recoveryClientManager = new RecoveryClientManager(this.cache.getEndpoint(), this.logger.getLogger());
            ProtectedDatabase protectedDatabase = recoveryClientManager.getProtectedDatabase(this.cache.getOcid());

            // The service's protected database record decides whether redo shipping is active;
            // when it is off, neither log_archive_config nor the destinations are changed.
            if (protectedDatabase.getIsRedoLogsShipped()) {
                //log archive config
                LogArchiveConfig currentLogArchiveConfig = getCurrentLogArchiveConfig();
                LogArchiveConfig newLogArchiveConfig = getUpdatedLogArchiveConfig();
                // log_archive_config is written only when dgConfigEquals reports a difference,
                // while the destination pass below runs in either case.
                if (!newLogArchiveConfig.dgConfigEquals(currentLogArchiveConfig))
                    updateLogArchiveConfig(newLogArchiveConfig);
                // log archive destinations
                updateLogArchiveDestinations();
            }
        }
        return null;
    }

    public LogArchiveConfig getUpdatedLogArchiveConfig() {
        return getUpdatedLogArchiveConfig(this.getCurrentLogArchiveConfig(), rcvConf);
    }

    /**
     * Static so the expected config can be computed from any snapshot and conf without a step
     * instance; the names pass through a HashSet, so the list order follows set iteration rather
     * than the original parameter order.
     */
    public static LogArchiveConfig getUpdatedLogArchiveConfig(LogArchiveConfig currentLogArchiveConfig, RcvConf rcvConf) {
        Set<String> expectedDgConfigs = getExpectedDgConfigs(currentLogArchiveConfig.getDgConfig(), rcvConf);
        return new LogArchiveConfig(new ArrayList<>(expectedDgConfigs));
    }

    /**
     * Merges in a fixed order: the names already in the parameter, then the conf's current-state
     * names, then the action last. Example: current [A, B], state [C], action REMOVE B gives {A,
     * C}. Because it is a set, adding a name already present changes nothing, and removing an
     * absent name is a no-op. The operation type is matched case-insensitively, and any other type
     * leaves the merged set unchanged.
     */
    public static Set<String> getExpectedDgConfigs(List<String> currentDgConfigs, RcvConf rcvConf) {
        HashSet<String> dgConfigs = new HashSet<>(currentDgConfigs);

        CurrentState currentState = rcvConf.getCurrentState();
        Optional<String[]> currentStateLogArchiveConfig = currentState.getLogArchiveConfig();
        Optional<Action<String>> logArchiveConfigAction = rcvConf.getActions().getLogArchiveConfigAction();

        // add current state values
        currentStateLogArchiveConfig.ifPresent(strings -> dgConfigs.addAll(Arrays.asList(strings)));

        // modify with the action operation
        if (logArchiveConfigAction.isPresent()) {
            Action<String> action = logArchiveConfigAction.get();
            String op = action.getOperationType();
            List<String> ladsToAddOrRemove = List.of(action.getPayload());
            if (op.equalsIgnoreCase("ADD")) {
                dgConfigs.addAll(ladsToAddOrRemove);
            } else if (op.equalsIgnoreCase("REMOVE")) {
                ladsToAddOrRemove.forEach(dgConfigs::remove);
            }
        }
        return dgConfigs;
    }

    /**
     * Updates the log archive config on the given connection.
     *
     * @param config the log archive config.
     */
    public void updateLogArchiveConfig(LogArchiveConfig config) {
        // The formatted statement is only logged; the change itself goes through
        // DatabaseUtils.updateParameter with the config's toString value. A SQLException is logged
        // and rethrown as a database error result, which ends the step.
        String sql = String.format("alter system set log_archive_config = '%s'", config);
        logger.log(Level.FINE, "The following sql will be executed:");
        logger.log(Level.FINE, "\t" + sql + "");
        try {
            DatabaseUtils.updateParameter(conn, "log_archive_config", config.toString());
        } catch (SQLException e) {
            Workflow.logException(e, logger.getLogger());
            throw Result.databaseSqlException(
                    RcvMessages.getString("ERR_LOG_ARCHIVE_CONFIG_UPDATE_ERROR_MSG"), e);
        }
    }

    /*
     * Collect the log archive destinations from the current state of the rcv conf,
     * apply the configured action to them and add the resulting destinations.
     */
    public void updateLogArchiveDestinations() {
        // Follows the same merge as getExpectedDgConfigs but for destinations. Example: state
        // groups [[D1, D2], [D3]] with action REMOVE D2 clears D2's parameters in the database,
        // then passes D1 and D3 to addLogArchiveDestinations.
        HashSet<LogArchiveDestination> lads = new HashSet<>();
        Optional<LogArchiveDestinationGroupAction> actionOptional = rcvConf.getActions().getLogArchiveDestinationGroupsAction();
        CurrentState currentState = rcvConf.getCurrentState();
        Optional<LogArchiveDestination[][]> currentStateLADs = currentState.getLogArchiveDestinationGroups();

        // add current state values
        currentStateLADs.ifPresent(logArchiveDestinations -> lads.addAll(Arrays.stream(logArchiveDestinations)
                .flatMap(Arrays::stream).collect(Collectors.toList())));

        // modify with the action operation
        if (actionOptional.isPresent()) {
            LogArchiveDestinationGroupAction action = actionOptional.get();
            String opType = action.getOperationType();
            LogArchiveDestination[] ladsToAddOrRemove = action.getPayload();
            if (opType.equalsIgnoreCase("ADD")) {
                lads.addAll(Arrays.asList(ladsToAddOrRemove));
            } else if (opType.equalsIgnoreCase("REMOVE")) {
                // Removal is written to the database before the add pass, which queries free
                // destinations afterwards, and the removed entries are also dropped from the set
                // so they are not re-added.
                this.removeLogArchiveDestinations(List.of(ladsToAddOrRemove));
                Arrays.asList(ladsToAddOrRemove).forEach(lads::remove);
            }
        }

        // An empty set skips the add pass entirely, but any removal above has already been
        // applied.
        if (!lads.isEmpty())
            this.addLogArchiveDestinations(lads);
    }

    /**
     * Adds the log archive destinations to the given connection.
     *
     * @param targetDestinations set of log archive destination
     *                           (log_archive_dest_n parameters) to add.
     */
    public void addLogArchiveDestinations(Collection<LogArchiveDestination> targetDestinations) {
        // Look up the destinations already configured for the target services.
        // A destination counts as configured when its db unique name and service match;
        // differing attributes are then updated.
        HashMap<Integer, LogArchiveDestination> currentDestinations = null;
        try {
            // Existing destinations are looked up by each target's service; the returned map is
            // keyed by the n of log_archive_dest_n. A lookup failure aborts before anything is
            // written.
            currentDestinations = getLogArchiveDestinationsByDestinationName(
                    targetDestinations.stream().map(LogArchiveDestination::getService).collect(Collectors.toList()));
        } catch (SQLException e) {
            throw Result.errInitLogDestDbException(e);
        }

        // Find the free log archive destinations that are available.
        List<String> freeDestinations = new ArrayList<>();
        // Points at the next unused entry of freeDestinations; each unmatched target consumes one
        // in list order, so no two targets are given the same parameter.
        int freeDestinationIndex = 0;

        // Every change, whether reused, newly allocated or re-enabled, is collected here and
        // written in one call at the end, so nothing is written if a later lookup fails or
        // destinations run out.
        HashMap<String, String> updatedParameters = new HashMap<>();
        try {
            freeDestinations = DatabaseUtils.getFreeLogArchiveDestinations(conn);
        } catch (SQLException e) {
            Workflow.logException(e, logger.getLogger());
            throw Result.databaseSqlException(
                    RcvMessages.format("ERR_CONF_LOG_DEST_FREE_ERROR_MSG"), e);
        }

        // Ids of all destinations touched in this call, used for the state query and in error
        // messages.
        List<Integer> destinationIds = new ArrayList<>();

        for (LogArchiveDestination targetDest : targetDestinations) {
            String targetDestDbUniqueName = targetDest.getDbUniqueName();
            String targetDestService = targetDest.getService();
            boolean foundTarget = false;
            // A target matches an existing destination when db unique name and service are equal
            // ignoring case; the first match wins. A match whose full value differs is rewritten
            // in place instead of allocating a new parameter, e.g. a target differing only in
            // attributes from dest 3 queues log_archive_dest_3 with the target's value.
            for (int id : currentDestinations.keySet()) {
                LogArchiveDestination currentDest = currentDestinations.get(id);
                String currentDestDbUniqueName = currentDest.getDbUniqueName();
                String currentDestService = currentDest.getService();
                if (currentDestDbUniqueName.equalsIgnoreCase(targetDestDbUniqueName) &&
                        currentDestService.equalsIgnoreCase(targetDestService)) {
                    foundTarget = true;
                    destinationIds.add(id);
                    if (!targetDest.equals(currentDest)) {
                        // Queue the parameter update.
                        String updateSql = "alter system set log_archive_dest_" + id + " = '" + targetDest + "'";
                        logger.log(Level.FINE, "The following sql will be executed:");
                        logger.log(Level.FINE, "\t" + updateSql + "\n");
                        updatedParameters.put("log_archive_dest_" + id, targetDest.toString());
                    }
                    break;
                }
            }
            // Unmatched targets take free parameters in order. Example: free [log_archive_dest_5,
            // log_archive_dest_7] with two new targets assigns ids 5 and 7.
            if (!foundTarget) {
                if (freeDestinationIndex < freeDestinations.size()) {
                    // Find the next available log_archive_dest_n
                    // that we can use and configure it.
                    String freeDestination = freeDestinations.get(freeDestinationIndex);
                    String sql = String.format("alter system set %s = '%s'", freeDestination, targetDest.toString());
                    logger.log(Level.FINE, "The following sql will be executed:");
                    logger.log(Level.FINE, "\t" + sql + "\n");
                    // The parameter is updated later together with the others.
                    freeDestinationIndex++;
                    // just extract the parameter id
                    int ui = freeDestination.lastIndexOf("_");
                    // The id is the text after the last underscore; a name without one is still
                    // queued for update, but its id is not recorded, so its state is not checked.
                    if (ui >= 0)
                        destinationIds.add(Integer.parseInt(freeDestination.substring(ui + 1)));
                    updatedParameters.put(freeDestination, targetDest.toString());
                } else {
                    String error = "There are not enough free log archive destinations left to configure real-time redo log shipping to the Recovery Service." +
                            "Please remove existing log archive destinations to free them up. You can view the list of log archive destinations by running 'show parameter log_archive_dest'";
                    // Throwing here happens before the batched write, so destinations already
                    // assigned earlier in this loop are not applied either.
                    throw new RuntimeException(error);
                }
            }
        }

        //check for the state of the destinations
        HashMap<String, String> destinationStates = new HashMap<>();
        try {
            destinationStates = DatabaseUtils.getLogArchiveDestinationState(conn, destinationIds);
        } catch (SQLException e) {
            Workflow.logException(e, logger.getLogger());
            throw Result.databaseSqlException(
                    RcvMessages.format("ERR_CONF_LOG_DEST_STATE_ERROR_MSG", destinationIds), e);
        }
        for (String parameterName : destinationStates.keySet()) {
            String parameterValue = destinationStates.get(parameterName);
            // Each destination whose state is not ENABLE, ignoring case, gets "enable" queued
            // under the parameter name returned by the state query, and is written with the rest.
            if (!parameterValue.equalsIgnoreCase("ENABLE")) {
                // log and don't update yet
                logger.log(Level.FINE, "The following sql will be executed:");
                String sql = String.format("alter system set parameter %s = '%s'", parameterName, "enable");
                logger.log(Level.FINE, "\t" + sql + "\n");
                updatedParameters.put(parameterName, "enable");
            }
        }

        if (!updatedParameters.isEmpty()) {
            try {
                // The batch write is skipped when every target already matched exactly and every
                // destination was enabled.
                DatabaseUtils.updateParameter(conn, updatedParameters);
            } catch (SQLException e) {
                Workflow.logException(e, logger.getLogger());
                throw Result.databaseSqlException(
                        RcvMessages.format("ERR_CONF_LOG_DEST_UPDATE_ERROR_MSG", destinationIds), e);
            }
        }
    }

    /**
     * Removes the log archive destinations from the given connection.
     *
     * @param destinationsToRemove the log archive destinations to remove.
     */
    public void removeLogArchiveDestinations(Collection<LogArchiveDestination> destinationsToRemove) {

        // Removal matches on db unique name only, so every destination the lookup returns for
        // those names is cleared, whatever its service or other attributes.
        List<String> dbrsDgConfig = destinationsToRemove.stream().map(LogArchiveDestination::getDbUniqueName).collect(Collectors.toList());
        HashMap<String, String> updatedParameters = new HashMap<>();

        try (ResultSet rs = DatabaseUtils.getLogArchiveDestinations(conn, dbrsDgConfig)) {
            // A null result set means nothing to clear; try-with-resources skips close for a null
            // resource.
            if (rs != null) {
                while (rs.next()) {
                    // Each returned DEST_NAME is queued with an empty value, and all of them are
                    // written in one call below.
                    updatedParameters.put(rs.getString("DEST_NAME"), "");
                }
            }
        } catch (SQLException e) {
            Workflow.logException(e, logger.getLogger());
            throw Result.databaseSqlException(
                    RcvMessages.format("DRR_LOG_DEST_GET_ERROR_MSG"), e);
        }

        if (!updatedParameters.isEmpty()) {
            try {
                DatabaseUtils.updateParameter(conn, updatedParameters);
            } catch (SQLException e) {
                Workflow.logException(e, logger.getLogger());
                throw Result.databaseSqlException(
                        RcvMessages.format("DRR_LOG_DEST_UPDATE_ERROR_MSG"), e);
            }
        }
    }

    /**
     * Creates a mapping of destination id to log archive destination on a connection by using the destination names.
     *
     * @param destinationNames the destination names to search for.
     * @return the mapping of the destination ids and destinations.
     */
    private HashMap<Integer, LogArchiveDestination> getLogArchiveDestinationsByDestinationName(List<String> destinationNames)
            throws SQLException {
        // Two-step lookup: the first query yields DEST_ID rows, which become parameter names
        // log_archive_dest_<id>; their values are then fetched and parsed. Example: DEST_ID 3
        // becomes log_archive_dest_3, which maps to key 3 with the value built by createInstance.
        // A null result set returns an empty map.
        HashMap<Integer, LogArchiveDestination> destinations = new HashMap<>();
        try (ResultSet rs = DatabaseUtils.getLogArchiveDestinations(conn, destinationNames)) {
            List<String> logArchiveDestinationParameters = new ArrayList<>();
            if (rs != null) {
                while (rs.next()) {
                    int destId = rs.getInt("DEST_ID");
                    logArchiveDestinationParameters.add("log_archive_dest_" + destId);
                }
                HashMap<String, String> logArchiveDestinationMap = DatabaseUtils.getParameters(conn, logArchiveDestinationParameters);
                for (String parameterName : logArchiveDestinationMap.keySet()) {
                    String destinationValue = logArchiveDestinationMap.get(parameterName);
                    // Trimmed because Integer.parseInt rejects surrounding whitespace; names
                    // without an underscore are skipped and do not appear in the map.
                    parameterName = parameterName.trim();
                    int i = parameterName.lastIndexOf("_");
                    if (i != -1) {
                        int id = Integer.parseInt(parameterName.substring(i + 1));
                        destinations.put(id, LogArchiveDestination.createInstance(destinationValue));
                    }
                }
            }
        }
        return destinations;
    }

}
