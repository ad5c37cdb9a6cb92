/*
 * Compares the SPFILE parameters of a Data Guard primary and one standby and applies the
 * differences to the standby as ALTER SYSTEM SET or RESET statements. loadComparisonContext checks
 * the local session and the broker configuration, opens remote connections to both members, reads
 * and filters V$SPPARAMETER on each, and merges the two name-sorted lists into comparison rows.
 * Those rows, with a user exclusion set from parseExcludedParameters, become a plan in
 * planSyncOperations. executeSyncPlan runs that plan on the standby connection held by the
 * context, and renderSyncSummary reports the counts. The context owns both remote connections
 * until it is closed, while the static helpers work only on their arguments.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.sql.Connection;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Support for SPFILE comparison and synchronization between a primary and a standby.
 *
 * <p>This class owns the remote connections, SPFILE comparison, and ALTER SYSTEM SET/RESET logic.</p>
 */
final class DgSpfileSupport {

    /**
     * Failures are logged here at INFO with their stack trace, while the user sees a localized
     * message through scriptCtx.
     */
    private static final Logger LOGGER = Logger.getLogger(DgSpfileSupport.class.getName());

    /**
     * Read by isOsAuthenticatedSession on the local connection, whose single column is compared
     * against "OS".
     */
    private static final String SQL_AUTH_METHOD = "SELECT sys_context('userenv', 'authentication_method') FROM dual";

    // Raw SPFILE source query: specified, non-null, unscoped (sid = '*') values ordered by name.
    private static final String SQL_SPFILE_PARAMS =
            "SELECT name, value FROM V$SPPARAMETER WHERE isspecified = 'TRUE' "
                    + "AND value IS NOT NULL AND sid = '*' ORDER BY LOWER(name) ASC";

    // Broker role codes accepted as SPFILE comparison/sync targets.
    private static final Set<Integer> STANDBY_ROLES = Collections.unmodifiableSet(
            new HashSet<Integer>(
                    Arrays.asList(
                            Integer.valueOf(2),
                            Integer.valueOf(3),
                            Integer.valueOf(4)
                    )));

    // Parameters that are never compared or synchronized.
    private static final Set<String> FIXED_EXCLUDED_PARAMS = Collections.unmodifiableSet(
            new HashSet<String>(
                    Arrays.asList(
                            "archive_lag_target", "log_archive_config", "db_file_name_convert",
                            "log_archive_max_processes", "log_archive_min_succeed_dest", "log_file_name_convert",
                            "standby_file_management", "db_unique_name", "asm_diskgroups", "asm_diskstring",
                            "control_files", "fal_server", "db_create_file_dest", "db_create_online_log_dest_1",
                            "db_create_online_log_dest_2", "db_create_online_log_dest_3", "db_create_online_log_dest_4",
                            "db_create_online_log_dest_5", "db_recovery_file_dest", "db_recovery_file_dest_size",
                            "dg_broker_config_file1", "dg_broker_config_file2", "dg_broker_start", "instance_groups",
                            "instance_mode", "instance_name", "instance_number", "instance_type",
                            "listener_networks", "local_listener", "log_archive_duplex_dest", "log_archive_format",
                            "remote_listener", "service_names", "spfile", "standby_archive_dest",
                            "audit_file_dest", "diagnostic_dest", "core_dump_dest", "user_dump_dest",
                            "dispatchers", "tns_admin", "cluster_interconnects", "event"
                    )));

    // These are additional exclusions that become active only when ignoreOptouts is set.
    private static final Set<String> OPTOUT_EXCLUDED_PARAMS = Collections.unmodifiableSet(
            new HashSet<String>(
                    Arrays.asList(
                            "sqlnet.authentication_services", "trace_enabled", "shared_pool_reserved_size",
                            "sga_max_size", "pga_aggregate_target", "pga_aggregate_limit", "memory_max_target",
                            "memory_target", "use_large_pages", "inmemory_size", "cluster_database",
                            "remote_login_passwordfile", "db_keystore_config", "undo_management",
                            "parallel_threads_per_cpu", "db_domain", "thread", "undo_tablespace",
                            "recovery_parallelism", "db_flashback_retention_target", "cpu_count",
                            "processes", "sessions", "transactions", "resource_manager_cpu_allocation",
                            "gcs_server_processes", "plsql_native_library_dir"
                    )));

    /**
     * Supplies connectTarget, the database version and ctxFlush, which connectMember and
     * getConnectIdentifier depend on.
     */
    private final DgCmdBase commandBase;
    private final ScriptRunnerContext scriptCtx;
    /**
     * The local session connection, used for every broker lookup (configuration, primary fallback,
     * connect identifier, authentication method) and never for SPFILE reads or writes.
     */
    private final Connection sqlConn;

    /**
     * Set by compareParameters for each parameter name: MISSING_ON_PRIMARY means only the standby
     * SPFILE sets it, and MISSING_ON_STANDBY means only the primary does.
     */
    enum DifferenceType {
        MATCH,
        VALUE_MISMATCH,
        MISSING_ON_PRIMARY,
        MISSING_ON_STANDBY
    }

    // Non-MATCH rows from the SPFILE comparison are translated into one of these actions when
    // the sync plan builds its ALTER SYSTEM statements.
    enum SyncOperationType {
        /**
         * planSyncOperations maps VALUE_MISMATCH to UPDATE, MISSING_ON_STANDBY to CREATE and
         * MISSING_ON_PRIMARY to RESET.
         */
        UPDATE,
        CREATE,
        RESET
    }

    /**
     * The name is lower-cased by normalizeParameters, and the value may be several V$SPPARAMETER
     * rows joined with commas.
     */
    static final class SpfileParameter {
        final String name;
        final String value;

        SpfileParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * For the two MISSING types, the side that lacks the parameter holds null, so only the present
     * side's value is usable.
     */
    static final class SpfileComparisonRow {
        final String name;
        final String primaryValue;
        final String standbyValue;
        final DifferenceType type;

        SpfileComparisonRow(String name, String primaryValue, String standbyValue, DifferenceType type) {
            this.name = name;
            this.primaryValue = primaryValue;
            this.standbyValue = standbyValue;
            this.type = type;
        }
    }

    /**
     * For RESET the targetValue is null, and buildSql does not read it.
     */
    static final class SpfileSyncOperation {
        final String name;

        // Value applied to the standby for UPDATE and CREATE.
        final String targetValue;

        // RESET means the standby needs to fall back to the parameter default.
        final SyncOperationType type;

        SpfileSyncOperation(String name, String targetValue, SyncOperationType type) {
            this.name = name;
            this.targetValue = targetValue;
            this.type = type;
        }
    }

    /**
     * Operations keep the order of the comparison rows, which is parameter-name order.
     */
    static final class SpfileSyncPlan {
        final List<SpfileSyncOperation> operations;
        // Differences that were skipped because they are in the excluded parameter set.
        final int excludedCount;

        SpfileSyncPlan(List<SpfileSyncOperation> operations, int excludedCount) {
            this.operations = operations;
            this.excludedCount = excludedCount;
        }
    }

    /**
     * Filled by executeSyncOperation. A statement that succeeds with warnings raises both its
     * success counter and warningCount, while a failed statement only raises errorCount.
     */
    static final class SpfileSyncResult {
        // Aggregated execution counts later rendered into the sync summary.
        int updatedCount;
        int createdCount;
        int resetCount;
        int warningCount;
        int errorCount;
    }

    /**
     * Implements AutoCloseable so a caller can hold it in try-with-resources. close shuts only the
     * two remote connections and leaves the local session connection open.
     */
    static final class SpfileComparisonContext implements AutoCloseable {
        final DgConfigMember primary;
        final DgConfigMember standby;

        // Connections stay open until close() is called.
        final Connection primaryConn;
        final Connection standbyConn;

        // Ordered comparison rows.
        final List<SpfileComparisonRow> comparisonRows;

        SpfileComparisonContext(DgConfigMember primary,
                                DgConfigMember standby,
                                Connection primaryConn,
                                Connection standbyConn,
                                List<SpfileComparisonRow> comparisonRows) {
            this.primary = primary;
            this.standby = standby;
            this.primaryConn = primaryConn;
            this.standbyConn = standbyConn;
            this.comparisonRows = comparisonRows;
        }

        @Override
        public void close() {
            // Each connection is closed by its own call, so the standby is still passed to
            // closeConnection after the primary.
            DgDBUtils.closeConnection(primaryConn);
            DgDBUtils.closeConnection(standbyConn);
        }
    }

    /**
     * @param commandBase shared Data Guard command state used for broker access, connections, and
     *                    version-dependent helpers.
     */
    DgSpfileSupport(DgCmdBase commandBase) {
        // The context and local connection are copied once here, so later changes to commandBase's
        // fields are not seen by this object.
        this.commandBase = commandBase;
        this.scriptCtx = commandBase.scriptCtx;
        this.sqlConn = commandBase.sqlConn;
    }

    /**
     * Build the full SPFILE comparison context for one standby.
     *
     * @param memberName     standby member requested by the user.
     * @param ignoreOptouts whether operational opt-out parameters should also be excluded.
     * @return connected comparison context, or {@code null} after user-facing validation errors.
     */
    SpfileComparisonContext loadComparisonContext(String memberName, boolean ignoreOptouts) {
        // Checked first, so an OS-authenticated session gets an error before any broker
        // configuration read or remote connection.
        if (isOsAuthenticatedSession()) {
            scriptCtx.write(Messages.getString("DGCmd.VALIDATE_AUTHERR"));
            return null;
        }

        // A null configuration means no broker configuration could be read, which is reported as
        // NODRC.
        DgConfig config = DgConfig.readConfig(sqlConn, true);
        if (config == null) {
            scriptCtx.write(Messages.getString("DGCmd.NODRC"));
            return null;
        }

        // The member is looked up by the name as the user typed it.
        DgConfigMember standby = config.getMember(memberName);
        if (standby == null) {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.NOOBJ"), memberName));
            return null;
        }

        // Tested before the general role check, so a primary gets its own message instead of the
        // generic not-a-standby one.
        if (standby.role == DgConfig.ROLE_PRIMARY) {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.VALIDATE_PRIMARY"), memberName));
            return null;
        }

        // Any role code outside STANDBY_ROLES, such as 5, is rejected here.
        if (!STANDBY_ROLES.contains(Integer.valueOf(standby.role))) {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.VALIDATE_STANDBY"), memberName));
            return null;
        }

        // Reached only after the standby passed every check, so a configuration with no resolvable
        // primary fails only for valid standby names.
        DgConfigMember primary = resolvePrimary(config);
        if (primary == null) {
            scriptCtx.write(Messages.getString("DGCmd.VALIDATE_NOPRIMARY"));
            return null;
        }

        // Remote connections are opened only after the local broker/config validation.
        Connection primaryConn = null;
        Connection standbyConn = null;
        try {
            // The primary is connected first. If that fails, the standby is never contacted, and
            // connectMember has already written the reason.
            primaryConn = connectMember(primary);
            if (primaryConn == null) {
                DgDBUtils.closeConnection(primaryConn);
                return null;
            }

            standbyConn = connectMember(standby);
            if (standbyConn == null) {
                DgDBUtils.closeConnection(primaryConn);
                DgDBUtils.closeConnection(standbyConn);
                return null;
            }

            // A null list means the fetch failed. An empty list is valid and means every row was
            // filtered out.
            List<SpfileParameter> primaryParameters = fetchSpfileParameters(primaryConn, primary.name, ignoreOptouts);
            if (primaryParameters == null) {
                DgDBUtils.closeConnection(primaryConn);
                DgDBUtils.closeConnection(standbyConn);
                return null;
            }

            List<SpfileParameter> standbyParameters = fetchSpfileParameters(standbyConn, standby.name, ignoreOptouts);
            if (standbyParameters == null) {
                DgDBUtils.closeConnection(primaryConn);
                DgDBUtils.closeConnection(standbyConn);
                return null;
            }

            // On success, ownership of both connections passes to the returned context and they
            // are not closed here.
            return new SpfileComparisonContext(
                    primary,
                    standby,
                    primaryConn,
                    standbyConn,
                    compareParameters(primaryParameters, standbyParameters));
        } catch (RuntimeException ex) {
            // Only unchecked exceptions reach this block, because the helpers catch Exception
            // themselves. Both connections are closed before rethrowing so neither stays open.
            DgDBUtils.closeConnection(primaryConn);
            DgDBUtils.closeConnection(standbyConn);
            throw ex;
        }
    }

    /**
     * Executes the provided sync plan on the standby.
     *
     * <p>This method owns the lock management, SQL execution, warning collection, and user-facing
     * per-statement status output.</p>
     */
    SpfileSyncResult executeSyncPlan(Connection standbyConn, String standbyName, SpfileSyncPlan syncPlan) {
        // Operations run one at a time in plan order. A failed operation only raises errorCount,
        // and later operations still run.
        SpfileSyncResult result = new SpfileSyncResult();
        for (SpfileSyncOperation operation : syncPlan.operations) {
            executeSyncOperation(standbyConn, standbyName, operation, result);
        }
        return result;
    }

    /**
     * Writes the final sync summary message.
     */
    void renderSyncSummary(String primaryName, String standbyName, SpfileSyncPlan syncPlan, SpfileSyncResult result) {
        // An empty plan gives the already-in-sync message, even when differences were skipped as
        // excluded, so excludedCount is not shown in that case.
        if (syncPlan.operations.isEmpty()) {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_ALREADY"),
                    standbyName, primaryName));
            return;
        }

        // The template is chosen by which counters are nonzero. For example, one error and no
        // warnings selects SYNCSPFILE_ERROR, whose arguments include errorCount but not
        // warningCount.
        if (result.errorCount > 0 && result.warningCount > 0) {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_ERROR_WARN"),
                    standbyName, primaryName, result.updatedCount, result.createdCount,
                    result.resetCount, syncPlan.excludedCount, result.errorCount, result.warningCount));
        } else if (result.errorCount > 0) {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_ERROR"),
                    standbyName, primaryName, result.updatedCount, result.createdCount,
                    result.resetCount, syncPlan.excludedCount, result.errorCount));
        } else if (result.warningCount > 0) {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_WARN"),
                    standbyName, primaryName, result.updatedCount, result.createdCount,
                    result.resetCount, syncPlan.excludedCount, result.warningCount));
        } else {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_SUCCESS"),
                    standbyName, primaryName, result.updatedCount, result.createdCount,
                    result.resetCount, syncPlan.excludedCount));
        }
    }

    private void executeSyncOperation(Connection standbyConn,
                                      String standbyName,
                                      SpfileSyncOperation operation,
                                      SpfileSyncResult result) {
        Statement stmt = null;

        // The lock is taken separately for each statement. If it cannot be taken, no SQL runs, an
        // error is counted, and unlock is not called because the try block is never entered.
        if (!LockManager.lock(standbyConn)) {
            LOGGER.severe(Messages.getString("DGCmd.LOCK_FAIL"));
            scriptCtx.write(Messages.getString("DGCmd.LOCK_FAIL"));
            result.errorCount++;
            return;
        }

        try {
            stmt = standbyConn.createStatement();
            // Success messages and counters come only after execute returns without throwing.
            stmt.execute(buildSql(operation));
            // Warnings are read while the statement is still open, before cleanup closes it in the
            // finally block.
            countWarnings(stmt.getWarnings(), result);
            writeSuccess(operation, standbyName);
            incrementSuccessCount(operation.type, result);
        } catch (Exception ex) {
            // Any exception, SQL or otherwise, becomes a per-statement failure message, so the
            // remaining operations still run.
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            writeFailure(operation, standbyName, ex.getMessage());
            result.errorCount++;
        } finally {
            // The statement is cleaned up before the connection lock is released.
            DgDBUtils.cleanup(stmt, null);
            LockManager.unlock(standbyConn);
        }
    }

    private void countWarnings(SQLWarning warning, SpfileSyncResult result) {
        // Walks the whole SQLWarning chain, printing and counting each link. A null warning writes
        // nothing.
        for (SQLWarning currentWarning = warning; currentWarning != null; currentWarning = currentWarning.getNextWarning()) {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_WARNING"),
                    currentWarning.getMessage()));
            result.warningCount++;
        }
    }

    /**
     * Writes the success message for one ALTER SYSTEM execution.
     */
    private void writeSuccess(SpfileSyncOperation operation, String standbyName) {
        // Each type has its own success template, filled with the parameter name and the standby
        // name.
        switch (operation.type) {
            case RESET:
                scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_RESET"),
                        operation.name, standbyName));
                break;
            case CREATE:
                scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_CREATE"),
                        operation.name, standbyName));
                break;
            case UPDATE:
                scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_UPDATE"),
                        operation.name, standbyName));
                break;
            default:
                break;
        }
    }

    /**
     * Writes the failure message for one ALTER SYSTEM execution.
     */
    private void writeFailure(SpfileSyncOperation operation, String standbyName, String reason) {
        // UPDATE and CREATE share the SET failure template, and the lower-cased type name fills
        // its first argument. For example, a failed UPDATE of p reads with "update" and p.
        switch (operation.type) {
            case UPDATE:
            case CREATE:
                scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_SET_FAIL"),
                        operation.type.name().toLowerCase(Locale.ROOT), operation.name, standbyName, reason));
                break;
            case RESET:
                scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.SYNCSPFILE_RESET_FAIL"),
                        operation.name, standbyName, reason));
                break;
            default:
                break;
        }
    }

    /**
     * Increments the summary counter matching a successful sync action.
     */
    private void incrementSuccessCount(SyncOperationType type, SpfileSyncResult result) {
        // Called only after a statement succeeds, so these three counters never include failed
        // operations.
        switch (type) {
            case RESET:
                result.resetCount++;
                break;
            case CREATE:
                result.createdCount++;
                break;
            case UPDATE:
                result.updatedCount++;
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the primary member from the in-memory broker config, with a live broker query as a
     * fallback.
     */
    private DgConfigMember resolvePrimary(DgConfig config) {
        // The in-memory configuration is tried first, and the live query runs only when it names
        // no primary.
        DgConfigMember primary = config.getPrimary();
        if (primary != null) {
            return primary;
        }

        try {
            // The queried name is looked up in the same configuration, so a name that is not a
            // member still gives null.
            String primaryName = DgDBUtils.queryPrimary(sqlConn);
            if (primaryName == null) {
                return null;
            }
            return config.getMember(primaryName);
        } catch (Exception ex) {
            // Query failures are logged and treated as having no primary, which the caller reports
            // as VALIDATE_NOPRIMARY.
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns true when the current SQLcl session itself is OS-authenticated. In that mode the
     * feature fails before making remote connections.
     */
    private boolean isOsAuthenticatedSession() {
        // The value is trimmed and compared without case, so " os " counts as OS. A null result
        // counts as not OS.
        String authMethod = DgDBUtils.queryOneRow(sqlConn, SQL_AUTH_METHOD);
        return authMethod != null && "OS".equalsIgnoreCase(authMethod.trim());
    }

    /**
     * Open a remote connection through the Data Guard connect identifier for one member.
     */
    private Connection connectMember(DgConfigMember member) {
        // A null or blank identifier is reported as VALIDATE_DGCI, and no connection is tried.
        String dgConnectIdentifier = getConnectIdentifier(member);
        if (dgConnectIdentifier == null || dgConnectIdentifier.trim().isEmpty()) {
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.VALIDATE_DGCI"), member.name));
            return null;
        }

        scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.VALIDATE_CONNECTING"), member.name));
        // Flushed so the connecting message appears before a connection attempt that may be slow.
        commandBase.ctxFlush();

        try {
            // A null return and a thrown exception both produce the same CONNECTFAIL message with
            // the identifier used, but only the exception is logged.
            Connection conn = commandBase.connectTarget(dgConnectIdentifier);
            if (conn == null) {
                scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.VALIDATE_CONNECTFAIL"),
                        member.name, dgConnectIdentifier));
            }
            return conn;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.VALIDATE_CONNECTFAIL"),
                    member.name, dgConnectIdentifier));
            return null;
        }
    }

    /**
     * Resolve the best remote connect string available for a member.
     */
    private String getConnectIdentifier(DgConfigMember member) {
        // Resolved in order: the broker DGConnectIdentifier property, then member.dgbcid, then
        // member.connStr. Each later source is used only when the previous one is null or blank.
        String dgConnectIdentifier = null;

        // Releases before 21.0 are queried through the member object id
        DgDBVersion dbVersion = commandBase.getDBVersion();
        try {
            // A null version takes the by-name property lookup in the else branch. Versions below
            // 21.0 go through the member's object id, and an id of 0 skips the property query.
            if (dbVersion != null && dbVersion.lessThan(DgConstants.VERSION_21_0)) {
                int objectId = DgDBUtils.getObjectIdMember(sqlConn, member.name);
                if (objectId != 0) {
                    dgConnectIdentifier = DgDBUtils.queryProperty19(sqlConn, objectId, "DGConnectIdentifier");
                }
            } else {
                dgConnectIdentifier = DgDBUtils.getProperty(sqlConn, member.name, "DGConnectIdentifier");
            }
        } catch (Exception ex) {
            // Lookup failures are logged and swallowed, so the dgbcid and connStr fallbacks still
            // apply.
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }

        if (dgConnectIdentifier == null || dgConnectIdentifier.trim().isEmpty()) {
            dgConnectIdentifier = member.dgbcid;
        }
        if (dgConnectIdentifier == null || dgConnectIdentifier.trim().isEmpty()) {
            dgConnectIdentifier = member.connStr;
        }

        // Strip surrounding quotes
        return DgUtils.trimQuotes(dgConnectIdentifier);
    }

    /**
     * Read the comparable SPFILE parameters from one database instance and apply the exclusion
     * filtering.
     */
    private List<SpfileParameter> fetchSpfileParameters(Connection conn, String dbName, boolean ignoreOptouts) {
        try {
            // The query takes no binds, hence the empty map. Its ORDER BY on the lower-cased name
            // keeps rows of one parameter adjacent, which normalizeParameters relies on.
            List<Map<String, ?>> rows = DBUtil.getInstance(conn).executeReturnList(SQL_SPFILE_PARAMS, new HashMap<String, Object>());
            return normalizeParameters(rows, ignoreOptouts);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            // Any failure is reported here and returns null, which the caller distinguishes from
            // an empty parameter list.
            scriptCtx.write(java.text.MessageFormat.format(Messages.getString("DGCmd.VALIDATE_FETCHFAIL"), dbName));
            return null;
        }
    }

    /**
     * Normalize raw SPFILE rows and apply the parameter exclusions.
     */
    static List<SpfileParameter> normalizeParameters(List<Map<String, ?>> rows, boolean ignoreOptouts) {
        // A null or empty row list gives an empty list rather than null.
        List<SpfileParameter> normalized = new ArrayList<SpfileParameter>();
        if (rows == null || rows.isEmpty()) {
            return normalized;
        }

        String currentName = null;
        StringBuilder currentValue = null;

        for (Map<String, ?> row : rows) {
            // Columns are read by the upper-case keys NAME and VALUE. A row missing either one is
            // skipped.
            final String rawName = row.get("NAME") != null ? String.valueOf(row.get("NAME")) : null;
            final String rawValue = row.get("VALUE") != null ? String.valueOf(row.get("VALUE")) : null;
            if (rawName == null || rawValue == null) {
                continue;
            }

            // Names are lower-cased before filtering and merging, so later lookups in the
            // exclusion sets and the plan can use exact lower-case matches.
            final String name = rawName.toLowerCase(Locale.ROOT);
            if (shouldExcludeParameter(name, ignoreOptouts)) {
                continue;
            }

            // Consecutive rows with the same name are joined with commas. For example, rows
            // (p,'a'), (p,'b'), (q,'c') become p="a,b" and q="c".
            if (!name.equalsIgnoreCase(currentName)) {
                // A parameter can appear on multiple rows.
                // Merge those rows back into one logical comparison entry.
                if (currentName != null) {
                    normalized.add(new SpfileParameter(currentName, currentValue.toString()));
                }
                currentName = name;
                currentValue = new StringBuilder(rawValue);
            } else {
                currentValue.append(",").append(rawValue);
            }
        }

        // The last parameter is still pending when the loop ends and is added here.
        if (currentName != null) {
            normalized.add(new SpfileParameter(currentName, currentValue.toString()));
        }
        return normalized;
    }

    /**
     * Applied to rows from both databases, so an excluded name never appears in the comparison on
     * either side.
     */
    static boolean shouldExcludeParameter(String parameterName, boolean ignoreOptouts) {
        // A null name counts as excluded.
        if (parameterName == null) {
            return true;
        }

        final String normalized = parameterName.toLowerCase(Locale.ROOT);
        // Any underscore-prefixed name is excluded, whatever the sets contain.
        if (normalized.startsWith("_")) {
            return true;
        }
        // This prefix covers every name starting with log_archive_dest_, for example
        // log_archive_dest_2 and log_archive_dest_state_2.
        if (normalized.startsWith("log_archive_dest_")) {
            return true;
        }
        if (FIXED_EXCLUDED_PARAMS.contains(normalized)) {
            return true;
        }
        // The opt-out set is consulted only when ignoreOptouts is true. Otherwise those parameters
        // are compared and synchronized.
        if (ignoreOptouts && OPTOUT_EXCLUDED_PARAMS.contains(normalized)) {
            return true;
        }
        return false;
    }

    /**
     * Two-pointer comparison of the already name-sorted primary and standby parameter lists.
     * This returns the full difference stream; sync-specific filtering is applied later.
     */
    static List<SpfileComparisonRow> compareParameters(List<SpfileParameter> primaryParameters,
                                                       List<SpfileParameter> standbyParameters) {
        // A merge walk that needs both lists sorted consistently with
        // String.CASE_INSENSITIVE_ORDER. Otherwise a shared name can show up as two MISSING rows.
        List<SpfileComparisonRow> rows = new ArrayList<SpfileComparisonRow>();

        int primaryIndex = 0;
        int standbyIndex = 0;

        // Each pass advances at least one index, so the loop ends. It produces between the larger
        // list size and the sum of both sizes in rows.
        while (primaryIndex < primaryParameters.size() || standbyIndex < standbyParameters.size()) {
            SpfileParameter primary = primaryIndex < primaryParameters.size() ? primaryParameters.get(primaryIndex) : null;
            SpfileParameter standby = standbyIndex < standbyParameters.size() ? standbyParameters.get(standbyIndex) : null;

            // Once the primary list is used up, each remaining standby entry is
            // MISSING_ON_PRIMARY, and the reverse case follows.
            if (primary == null) {
                rows.add(new SpfileComparisonRow(standby.name, null, standby.value, DifferenceType.MISSING_ON_PRIMARY));
                standbyIndex++;
                continue;
            }

            if (standby == null) {
                rows.add(new SpfileComparisonRow(primary.name, primary.value, null, DifferenceType.MISSING_ON_STANDBY));
                primaryIndex++;
                continue;
            }

            // For example, primary "aq" against standby "b" gives cmp < 0, so "aq" is
            // MISSING_ON_STANDBY and only the primary index moves.
            final int cmp = String.CASE_INSENSITIVE_ORDER.compare(primary.name, standby.name);
            if (cmp == 0) {
                // Values are compared whole and without case, so 'TRUE' and 'true' match, but
                // merged values "a,b" and "b,a" are a mismatch.
                final DifferenceType type = primary.value.equalsIgnoreCase(standby.value)
                        ? DifferenceType.MATCH
                        : DifferenceType.VALUE_MISMATCH;
                rows.add(new SpfileComparisonRow(primary.name, primary.value, standby.value, type));
                primaryIndex++;
                standbyIndex++;
                continue;
            }

            if (cmp < 0) {
                rows.add(new SpfileComparisonRow(primary.name, primary.value, null, DifferenceType.MISSING_ON_STANDBY));
                primaryIndex++;
                continue;
            }

            rows.add(new SpfileComparisonRow(standby.name, null, standby.value, DifferenceType.MISSING_ON_PRIMARY));
            standbyIndex++;
        }

        return rows;
    }

    /**
     * Parses a comma-separated exclusion clause into lower-cased, trimmed names in first-seen
     * order. For example, " Foo, ,BAR,foo" gives {foo, bar}. A null or blank clause gives an empty
     * set.
     */
    static Set<String> parseExcludedParameters(String excludeClause) {
        final Set<String> excluded = new LinkedHashSet<String>();
        if (excludeClause == null || excludeClause.trim().isEmpty()) {
            return excluded;
        }

        for (String token : excludeClause.split(",")) {
            final String normalized = token.trim().toLowerCase(Locale.ROOT);
            if (!normalized.isEmpty()) {
                excluded.add(normalized);
            }
        }
        return excluded;
    }

    /**
     * Convert raw comparison rows into the ALTER SYSTEM actions to run, skipping matching rows
     * and the excluded parameters.
     */
    static SpfileSyncPlan planSyncOperations(List<SpfileComparisonRow> comparisonRows,
                                             Set<String> excludedParameters) {
        // excludedCount counts only differing rows whose name is in the set, so excluded
        // parameters that already match are not counted.
        List<SpfileSyncOperation> operations = new ArrayList<SpfileSyncOperation>();
        int excludedCount = 0;

        for (SpfileComparisonRow row : comparisonRows) {
            if (row.type == DifferenceType.MATCH) {
                continue;
            }
            // The row name is lower-cased before the lookup, so the set must hold lower-case
            // names, as parseExcludedParameters produces.
            if (excludedParameters.contains(row.name.toLowerCase(Locale.ROOT))) {
                excludedCount++;
                continue;
            }

            switch (row.type) {
                case MISSING_ON_PRIMARY:
                    operations.add(new SpfileSyncOperation(row.name, null, SyncOperationType.RESET));
                    break;
                case MISSING_ON_STANDBY:
                    operations.add(new SpfileSyncOperation(row.name, row.primaryValue, SyncOperationType.CREATE));
                    break;
                case VALUE_MISMATCH:
                    operations.add(new SpfileSyncOperation(row.name, row.primaryValue, SyncOperationType.UPDATE));
                    break;
                default:
                    break;
            }
        }
        return new SpfileSyncPlan(operations, excludedCount);
    }

    /**
     * The name is inserted as is, and the value goes in a single-quoted literal. For example,
     * UPDATE of p to a'b gives ALTER SYSTEM SET p = 'a''b' SCOPE=SPFILE SID='*', which changes
     * only the SPFILE and applies to all instances.
     */
    static String buildSql(SpfileSyncOperation operation) {
        if (operation.type == SyncOperationType.RESET) {
            return String.format("ALTER SYSTEM RESET %s SCOPE=SPFILE SID='*'", operation.name);
        }

        return String.format(
                "ALTER SYSTEM SET %s = '%s' SCOPE=SPFILE SID='*'",
                operation.name,
                escapeSqlLiteral(operation.targetValue)
        );
    }

    /**
     * Doubles each single quote so the value stays one literal. A null value becomes an empty
     * string.
     */
    static String escapeSqlLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
}
