/*
 * Represents the outcome of a workflow step as a mutable status, an optional message and an
 * optional error code, and also serves as a static catalogue of error builders. When an error code
 * is set, getMessage adds a "Error: RCV-<code>: " prefix to the message once, and uses isHandled
 * to detect text that already carries that prefix so it is not added again. Most static methods
 * pair an ErrorCode constant with a message key from RcvMessages, formatted with the caller's
 * arguments. Most of them return a FleetAgentException; a few return an RMANError or a failed
 * Result instead. Some builders add the RCV prefix themselves through the static getMessage before
 * or after the localized lookup.
 */
package oracle.dbtools.extension.rcv.workflows;

import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.LifecycleState;

import java.io.IOException;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVGrammar;
import oracle.dbtools.extension.rcv.commands.RCVObjects;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RCVVerbs;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.exceptions.RMANError;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.models.task.TaskType;
import oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.AddDatabaseMessages;

/**
 * Class to represent the result of a workflow step.
 */
public class Result {

    /**
     * Current state of the step. The no-argument constructor sets it to NOT_STARTED, the other
     * constructors store whatever the caller passes (including null), and setStatus may replace it
     * at any time.
     */
    private Status status;

    /**
     * Text shown to the user; may be null. getMessage can overwrite this field in place with its
     * prefixed form, so the stored value changes after the first read when an error code is
     * present.
     */
    private String message;

    /**
     * Stays null unless the three-argument constructor is used. While null, getMessage returns the
     * message untouched; when set, it triggers the RCV prefix.
     */
    private ErrorCode errorCode;

    /**
     * Shared by the static getMessage formatter and the isHandled pattern, so both stay consistent
     * if it changes. It is spliced into a regular expression unquoted, so it must stay free of
     * regex metacharacters.
     */
    public static final String ERR_PREFIX = "Error";

    /**
     * Product tag placed between the prefix and the error code, giving text of the form "Error:
     * RCV-<code>: ...".
     */
    private static final String ERR_CODE_BASE = "RCV";

    /**
     * A step built this way has no message and no error code, so getMessage returns null until
     * something else supplies text.
     */
    public Result() {
        this.status = Status.NOT_STARTED;
    }

    public Result(Status status) {
        this.status = status;
    }

    public Result(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Delegates to the two-argument constructor so status and message are set the same way in
     * both. The error code is stored afterwards, and getMessage only applies the prefix when it is
     * read.
     */
    public Result(Status status, String message, ErrorCode error_code) {
        this(status, message);
        errorCode = error_code;
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * Applies the prefix lazily and stores the result back into the field. Later calls then see
     * text that isHandled accepts, and the prefix is not doubled. Example: message "disk full"
     * with a code whose string form is 42 becomes "Error: RCV-42: disk full". A null message with
     * a code becomes "Error: RCV-<code>: null", because isHandled(null) is false and String.format
     * prints null as "null". Text that is already prefixed, for example from a nested step, is
     * returned as it is.
     */
    public String getMessage() {
        if (errorCode != null && !isHandled(message)) {
            message = getMessage(message, errorCode);
        }

        return message;
    }

    /**
     * Builds the prefix from the ErrorCode's toString form. For example, msg "x" with a code
     * printing as 7 gives "Error: RCV-7: x". It performs no duplicate check of its own; callers
     * that may pass prefixed text must test isHandled first.
     */
    public static String getMessage(String msg, ErrorCode code) {
        return String.format("%s: %s-%s: %s", ERR_PREFIX, ERR_CODE_BASE, code, msg);
    }

    /**
     * A null message is never treated as handled, so getMessage will prefix it.
     */
    public static boolean isHandled(String message) {
        if (message == null) {
            return false;
        }
        // matches() must cover the whole string, hence the trailing ".*". The (?s) flag lets "."
        // cross line breaks, so multi-line messages such as captured command output still match.
        // Only "Error: RCV-" followed by at least one digit counts as handled; any other leading
        // text does not.
        return message.matches("(?s)^" + ERR_PREFIX + ": " + ERR_CODE_BASE + "-\\d+.*");
    }

    /**
     * Changes only the status; the message and error code are left as they are.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The first of many builders that pair an ErrorCode with the message key of the same name and
     * pass the caller's text as the format argument.
     */
    public static FleetAgentException invalidOptionException(String msg) {
        return new FleetAgentException(ErrorCode.INVALID_OPTION, RcvMessages.format("WF_INVALID_OPTION", msg));
    }

    public static FleetAgentException missingOptionException(String msg) {
        return new FleetAgentException(ErrorCode.MISSING_OPTION, RcvMessages.format("WF_MISSING_OPTION", msg));
    }

    public static FleetAgentException wfRemoteCommandError(String msg) {
        return new FleetAgentException(ErrorCode.WF_REMOTE_COMMAND_ERROR, RcvMessages.format("WF_REMOTE_COMMAND_ERROR", msg));
    }

    /**
     * Unlike its neighbours, this returns a FAILED Result rather than an exception. The text is
     * preformatted by FleetAgentException.formatMessage and no error code is stored in the Result,
     * so getMessage later returns that text without adding another prefix.
     */
    public static Result pdDatabaseNotOnboarded(String msg) {
        return new Result(Status.FAILED,
                FleetAgentException.formatMessage(ErrorCode.PD_DB_NOT_ONBOARDED, RcvMessages.format("PD_DB_NOT_ONBOARDED", msg)));
    }

    /**
     * Takes no arguments, so the message key is formatted with nothing to substitute.
     */
    public static FleetAgentException pdCheckPdbError() {
        return new FleetAgentException(ErrorCode.PD_CHECK_PDB_ERROR, RcvMessages.format("PD_CHECK_PDB_ERROR"));
    }

    /**
     * Both this builder and the next take a protection policy name. The first reports that no
     * policy was found and the second that several were.
     */
    public static FleetAgentException apdMetadataInitException(String protectionPolicyName) {
        return new FleetAgentException(ErrorCode.NO_SUCH_POLICY_EXCEPTION, RcvMessages.format("NO_SUCH_POLICY_EXCEPTION", protectionPolicyName));
    }

    public static FleetAgentException apdMetadataInit2Exception(String protectionPolicyName) {
        return new FleetAgentException(ErrorCode.MULTIPLE_POLICIES_FOUND_EXCEPTION, RcvMessages.format("MULTIPLE_POLICIES_FOUND_EXCEPTION", protectionPolicyName));
    }

    public static FleetAgentException precheckError(String msg) {
        return new FleetAgentException(ErrorCode.PRECHECK_ERROR, RcvMessages.format("PRECHECK_ERROR", msg));
    }

    public static FleetAgentException apdOnboardDbError(String msg) {
        // The caller's text is prefixed with getMessage before the key is formatted, so the RCV
        // code appears inside the localized sentence, not in front of it.
        return new FleetAgentException(ErrorCode.APD_ONBOARD_DB_ERROR, RcvMessages.format("APD_ONBOARD_DB_ERROR", getMessage(msg, ErrorCode.APD_ONBOARD_DB_ERROR)));
    }

    public static FleetAgentException apdVpcUserWalletError(String walletLocation) {
        return new FleetAgentException(ErrorCode.APD_VPC_USER_WALLET_ERROR, RcvMessages.format("APD_VPC_USER_WALLET_ERROR", walletLocation));
    }

    public static FleetAgentException apdLifecycleGetStatusError(String ocid) {
        return new FleetAgentException(ErrorCode.APD_LIFECYCLE_GET_STATUS, RcvMessages.format("APD_LIFECYCLE_GET_STATUS", ocid));
    }

    public static FleetAgentException addResourceLifecycleStatusTmt(String resource) {
        return new FleetAgentException(ErrorCode.ADD_RESOURCE_LIFECYCLE_STATUS_TMT, RcvMessages.format("ADD_RESOURCE_LIFECYCLE_STATUS_TMT", resource));
    }

    /**
     * Forwards the resource, its current state and two acceptable states to the message in that
     * order.
     */
    public static FleetAgentException verifyLifecycleStatusError(String resource, String currentState, String expectedState1, String expectedState2) {
        return new FleetAgentException(ErrorCode.APD_LIFECYCLE_STATUS_ERROR, RcvMessages.format("APD_LIFECYCLE_STATUS_ERROR", resource, currentState, expectedState1, expectedState2));
    }

    /**
     * Adds a follow-up command to the message so the user can check the resource. It is built from
     * the lower-cased names of the base command, the show verb, the object and "-" plus the id
     * option, followed by the raw id, all joined with single spaces. The resource must be non-null
     * because getName is called on it.
     */
    public static FleetAgentException removeResourceTimeout(RCVObjects resource, String id) {
        String objectName = resource.getName().toLowerCase();
        return new FleetAgentException(ErrorCode.REMOVE_RSS_TMT, RcvMessages.format("REMOVE_RESOURCE_LIFECYCLE_ERROR",
                objectName, id, String.join(" ", RCVGrammar.Base.RCV.getName().toLowerCase(), RCVVerbs.SHOW.getName().toLowerCase(),
                        objectName, "-" + RCVOptions.Options.ID.getName().toLowerCase(), id
                        )));
    }

    /**
     * The lifecycle state is passed as an object, not a string, so its rendering is left to
     * RcvMessages.format.
     */
    public static FleetAgentException removeResourceInvalidState(RCVObjects resource, LifecycleState state) {
        return new FleetAgentException(ErrorCode.REMOVE_RESOURCE_INVALID_STATE, RcvMessages.format("REMOVE_RESOURCE_INVALID_LIFECYCLE_STATE",
                resource.getName(), state));
    }

    /**
     * Reads the sqlcl.home system property, which is null when unset. It builds a suggested
     * schedule command with %s, so each part is the toString form of its enum, not lower-cased as
     * in removeResourceTimeout. The text comes from the AddDatabaseMessages bundle, not
     * RcvMessages.
     */
    public static FleetAgentException dnsError() {
        String sqlclHome = System.getProperty("sqlcl.home");
        String addScheduleCommand = String.format("%s %s -%s %s",
                RCVGrammar.Base.RCV,
                RCVCommand.SubCommand.ADD_SCHEDULE,
                RCVOptions.Options.JOB_TYPE,
                JobType.CONFIGURE_HOST);
        return new FleetAgentException(ErrorCode.DNS_ERROR, AddDatabaseMessages.format("FAIL_TO_RESOLVE_PRIVATE_ENDPOINTS", sqlclHome, addScheduleCommand));
    }

    /**
     * Returns an RMANError that carries the command's execution result and log file alongside the
     * code. The log file path also appears in the message.
     */
    public static RMANError registerDbError(SystemCommand.ExecutionResult result, String logFile) {
        return new RMANError(ErrorCode.APD_REGISTER_DB_ERROR, RcvMessages.format("APD_REGISTER_DB_ERROR", logFile), result, logFile);
    }

    /**
     * Calls result.getReturnCode() to fill in the message, so result must not be null. The message
     * names the return code; the log file is passed only to the error.
     */
    public static RMANError rmanBackupCfError(SystemCommand.ExecutionResult result, String logFile) {
        return new RMANError(ErrorCode.APD_RMAN_BACKUP_CF_ERROR, RcvMessages.format("APD_RMAN_BACKUP_CF_ERROR",
                result.getReturnCode()), result, logFile);
    }

    public static FleetAgentException rpdRemoveProtectedDbError() {
        return new FleetAgentException(ErrorCode.RPD_REMOVE_DB_ERROR, RcvMessages.format("RPD_REMOVE_DB_ERROR"));
    }

    public static FleetAgentException rpdRemoveProtectedDbTmt() {
        return new FleetAgentException(ErrorCode.RPD_WAIT_TMT, RcvMessages.format("RPD_WAIT_TMT"));
    }

    /**
     * The lifecycle status is passed as plain text and inserted into the message.
     */
    public static FleetAgentException rpdRemoveLifecycleError(String status) {
        return new FleetAgentException(ErrorCode.RPD_LIFECYCLE_ERROR, RcvMessages.format("RPD_LIFECYCLE_ERROR", status));
    }

    public static FleetAgentException rpdRemoveMetadataError(String directory) {
        return new FleetAgentException(ErrorCode.RPD_RM_METADATA_ERROR, RcvMessages.format("RPD_RM_METADATA_ERROR", directory));
    }

    /**
     * Keeps the SDK exception as the cause so that its details remain available to callers.
     */
    public static FleetAgentException updProtectedDatabaseHttpError(String protectedDatabaseId, BmcException e) {
        return new FleetAgentException(ErrorCode.UPD_HTTP_CALL_ERROR, RcvMessages.format("UPD_HTTP_CALL_ERROR",
                protectedDatabaseId), e);
    }

    public static FleetAgentException updateResourceTimeout(String resource, String resourceId) {
        return new FleetAgentException(ErrorCode.UPD_DB_STATUS_TMT, RcvMessages.format("UPDATE_RESOURCE_LIFECYCLE_STATUS_TMT",
                resource, resourceId));
    }

    public static FleetAgentException createSysbackupUserError(String dbUniqueName) {
        return new FleetAgentException(ErrorCode.SYSBACKUP_CREATION_ERROR,
                RcvMessages.format("CREATE_SYSBACKUP_ERROR", dbUniqueName));
    }

    public static FleetAgentException chwChecksError() {
        // Uses RcvMessages.get rather than format because the message takes no arguments.
        return new FleetAgentException(ErrorCode.CHW_CHECKS_ERROR, RcvMessages.get("CHW_CHECKS_ERROR"));
    }

    public static FleetAgentException chwInvalidCheckNameError(String checkId) {
        return new FleetAgentException(ErrorCode.CHW_INVALID_CHECK_NAME_ERROR, RcvMessages.format("CHW_INVALID_CHECK_NAME_ERROR", checkId));
    }

    public static FleetAgentException chwInvalidGroupNameError(String checkId) {
        return new FleetAgentException(ErrorCode.CHW_INVALID_GROUP_NAME_ERROR, RcvMessages.format("CHW_INVALID_GROUP_NAME_ERROR", checkId));
    }

    public static FleetAgentException ucwUpdateClientConfError(String msg) {
        // The reverse of apdOnboardDbError: the key is formatted first and the whole localized
        // text is then prefixed with the RCV code, which puts the prefix at the front of the
        // message.
        return new FleetAgentException(ErrorCode.UCW_UPDATE_CLIENT_CONF_ERROR, getMessage(RcvMessages.format("UCW_UPDATE_CLIENT_CONF_ERROR", msg),
                ErrorCode.UCW_UPDATE_CLIENT_CONF_ERROR));
    }

    /**
     * Uses a message key whose name differs from the ErrorCode name, so a search by key alone will
     * not find this pairing.
     */
    public static FleetAgentException configureDefaultProtectionPolicyError(String policyName) {
        return new FleetAgentException(ErrorCode.DEFAULT_PROTECTION_POLICY_NOT_CONFIGURABLE, RcvMessages.format("RCVS_CONFIGURE_PROTECTION_POLICY_ERROR",
                policyName));
    }

    public static FleetAgentException ftwEngineActionException(String msg) {
        return new FleetAgentException(ErrorCode.FTW_ENGINE_ACTION_EXCEPTION, RcvMessages.format("FTW_ENGINE_ACTION_EXCEPTION", msg));
    }

    /**
     * The task type is passed as an object and rendered by RcvMessages.format.
     */
    public static FleetAgentException taskRetrievalException(TaskType taskType) {
        return new FleetAgentException(ErrorCode.COMMAND_ENGINE_ERROR, RcvMessages.format("COMMAND_ENGINE_ERROR", taskType));
    }

    public static FleetAgentException errInitLogDestDbException(Exception e) {
        return new FleetAgentException(ErrorCode.ERR_INIT_LOG_DEST_DB_EXCEPTION, RcvMessages.format("ERR_INIT_LOG_DEST_DB_EXCEPTION"), e);
    }

    public static FleetAgentException errConfRedoUserError(String currentRedoTransportUser) {
        return new FleetAgentException(ErrorCode.ERR_CONF_REDO_USER_ERROR, RcvMessages.format("ERR_CONF_REDO_USER_ERROR", currentRedoTransportUser));
    }

    public static FleetAgentException uawValidateAuthenticationError(Exception e) {
        // Puts e.getMessage() into the text and keeps e as the cause, so e must be non-null. The
        // message key uses a different prefix from the method name.
        return new FleetAgentException(ErrorCode.AUTH_ERROR, RcvMessages.format("CAW_VALIDATE_AUTH_ERROR", e.getMessage()), e);
    }

    public static FleetAgentException sshCreateConnectionException(String host, String port, String user, Exception e) {
        // The arguments reach the message in the order user, host, port, not in the parameter
        // order host, port, user.
        return new FleetAgentException(ErrorCode.SSH_CREATE_CONNECTION_EXCEPTION, RcvMessages.format("SSH_CREATE_CONNECTION_EXCEPTION", user, host, port), e);
    }

    public static FleetAgentException sshChannelException(Exception e) {
        return new FleetAgentException(ErrorCode.SSH_CHANNEL_EXCEPTION, RcvMessages.format("SSH_CHANNEL_EXCEPTION"), e);
    }

    public static FleetAgentException namedConnectionSaveException(String connectionName, Exception e) {
        return new FleetAgentException(ErrorCode.NAMED_CONN_SAVE_ERROR, RcvMessages.format("NAMED_CONN_SAVE_ERROR", connectionName), e);
    }

    public static FleetAgentException namedConnectionSaveSqlclException(String connectionName) {
        return new FleetAgentException(ErrorCode.NAMED_CONN_SAVE_SQLCL_ERROR, RcvMessages.format("NAMED_CONN_SAVE_SQLCL_ERROR", connectionName));
    }

    public static FleetAgentException schedulerFileError(String msg) {
        return new FleetAgentException(ErrorCode.SCHEDULER_FILE_ERROR, RcvMessages.format("SCHEDULER_FILE_ERROR", msg));
    }

    public static FleetAgentException schedulerJobSyntaxError(String jobName) {
        return new FleetAgentException(ErrorCode.SCHEDULER_JOB_SYNTAX_ERROR, RcvMessages.format("SCHEDULER_JOB_SYNTAX_ERROR", jobName));
    }

    public static FleetAgentException schedulerLoadJobsSyntaxError() {
        return new FleetAgentException(ErrorCode.SCHEDULER_LOAD_JOBS_SYNTAX_ERROR, RcvMessages.format("SCHEDULER_LOAD_JOBS_SYNTAX_ERROR"));
    }

    public static FleetAgentException sbjStartSchedulerError() {
        return new FleetAgentException(ErrorCode.SCHEDULER_START_DAEMON_ERROR, RcvMessages.format("SCHEDULER_START_DAEMON_ERROR"));
    }

    public static FleetAgentException metadataJsonProcessingException(String file, Exception e) {
        return new FleetAgentException(ErrorCode.METADATA_JSON_PROCESSING_EXCEPTION, RcvMessages.format("METADATA_JSON_PROCESSING_EXCEPTION", file), e);
    }

    public static FleetAgentException metadataGlobalDirectoryException(String metadataDirectory, Exception e) {
        return new FleetAgentException(ErrorCode.METADATA_GLOBAL_DIR_EXCEPTION, RcvMessages.format("METADATA_GLOBAL_DIR_EXCEPTION", metadataDirectory), e);
    }

    public static FleetAgentException metadataFileSaveException(String metadataFile, Exception e) {
        return new FleetAgentException(ErrorCode.METADATA_FILE_SAVE_EXCEPTION, RcvMessages.format("METADATA_FILE_SAVE_EXCEPTION", metadataFile), e);
    }

    public static FleetAgentException metadataGetServiceEndpointException(String metadataFile) {
        return new FleetAgentException(ErrorCode.METADATA_GET_SERVICE_ENDPOINT_EXCEPTION, RcvMessages.format("METADATA_GET_SERVICE_ENDPOINT_EXCEPTION", metadataFile));
    }

    public static FleetAgentException pdbMetadataLoadException(String file, Exception e) {
        return new FleetAgentException(ErrorCode.PDB_METADATA_LOAD_EXCEPTION, RcvMessages.format("PDB_METADATA_LOAD_EXCEPTION", file), e);
    }

    public static FleetAgentException pdbMetadataSaveException(String file, Exception e) {
        return new FleetAgentException(ErrorCode.PDB_METADATA_SAVE_EXCEPTION, RcvMessages.format("PDB_METADATA_SAVE_EXCEPTION", file), e);
    }

    public static FleetAgentException walletCreateWalletException(String path, Exception e) {
        return new FleetAgentException(ErrorCode.WALLET_CREATE_WALLET_EXCEPTION, RcvMessages.format("WALLET_CREATE_WALLET_EXCEPTION", path), e);
    }

    public static FleetAgentException walletAddCredentialException(String path, Exception e) {
        return new FleetAgentException(ErrorCode.WALLET_ADD_CREDENTIAL_EXCEPTION, RcvMessages.format("WALLET_ADD_CREDENTIAL_EXCEPTION", path), e);
    }

    /**
     * The same pattern, a location plus the underlying exception as cause, runs through the
     * metadata and wallet builders above and below.
     */
    public static FleetAgentException walletWalletWorkException(String wrl, Exception e) {
        return new FleetAgentException(ErrorCode.WALLET_WALLET_WORK_EXCEPTION, RcvMessages.format("WALLET_WALLET_WORK_EXCEPTION", wrl), e);
    }

    public static FleetAgentException walletStoreWorkException(String msg, Exception e) {
        return new FleetAgentException(ErrorCode.WALLET_STORE_WORK_EXCEPTION, RcvMessages.format("WALLET_STORE_WORK_EXCEPTION", msg), e);
    }

    /**
     * Takes no cause; the message names only the source and destination wallets.
     */
    public static FleetAgentException walletMigrationError(String srcWallet, String dstWallet) {
        return new FleetAgentException(ErrorCode.WALLET_MIGRATION_ERROR, RcvMessages.format("WALLET_MIGRATION_ERROR", srcWallet, dstWallet));
    }

    public static FleetAgentException rcvGetProtectedDatabaseException(String databaseId, String metadataFile, Exception e) {
        // This builder and the next share one ErrorCode and message key. This one fills in both
        // the database id and the metadata file, while the next fills in only the id.
        return new FleetAgentException(ErrorCode.RCVS_GET_PROTECTED_DATABASE_EXCEPTION, RcvMessages.format("RCVS_GET_PROTECTED_DATABASE_EXCEPTION", databaseId, metadataFile), e);
    }

    public static FleetAgentException rcvGetProtectedDatabaseError(String databaseId, BmcException e) {
        return new FleetAgentException(ErrorCode.RCVS_GET_PROTECTED_DATABASE_EXCEPTION, RcvMessages.format("RCVS_GET_PROTECTED_DATABASE_EXCEPTION", databaseId), e);
    }

    public static FleetAgentException rcvFetchProtectedDatabaseConfigurationException(String protectedDatabaseId, String configurationType, Exception e) {
        // Forwards the protected database id and the configuration type, in that order, and keeps
        // the cause.
        return new FleetAgentException(ErrorCode.RCVS_FETCH_PROTECTED_DATABASE_CONFIG_EXCEPTION, RcvMessages.format("RCVS_FETCH_PROTECTED_DATABASE_CONFIG_EXCEPTION", protectedDatabaseId, configurationType), e);
    }

    public static FleetAgentException rcvGetProtectionPolicyException(String compartmentId, Exception e) {
        return new FleetAgentException(ErrorCode.RCVS_GET_PROTECTION_POLICY_EXCEPTION, RcvMessages.format("RCVS_GET_PROTECTION_POLICY_EXCEPTION", compartmentId), e);
    }

    public static FleetAgentException rcvCreateRecoveryServiceSubnetException(String compartmentId, String vcnId, String subnetId, Exception e) {
        // Forwards the compartment, VCN and subnet ids in that order.
        return new FleetAgentException(ErrorCode.RCVS_CREATE_RECOVERY_SERVICE_SUBNET_EXCEPTION, RcvMessages.format("RCVS_CREATE_RECOVERY_SERVICE_SUBNET_EXCEPTION", compartmentId, vcnId, subnetId), e);
    }

    public static FleetAgentException rcvGetRecoveryServiceSubnetException(String getRecoveryServiceSubnetId, Exception e) {
        return new FleetAgentException(ErrorCode.RCVS_GET_RECOVERY_SERVICE_SUBNET_EXCEPTION, RcvMessages.format("RCVS_GET_RECOVERY_SERVICE_SUBNET_EXCEPTION", getRecoveryServiceSubnetId), e);
    }

    public static FleetAgentException rcvInterruptedWaitException(String msg, Exception e) {
        return new FleetAgentException(ErrorCode.RCVS_INTERRUPTED_WAIT_EXCEPTION, RcvMessages.format("RCVS_INTERRUPTED_WAIT_EXCEPTION", msg), e);
    }

    public static FleetAgentException ociDatabaseApiException(String msg, Exception e) {
        return new FleetAgentException(ErrorCode.OCI_DATABASE_API_EXCEPTION, RcvMessages.format("OCI_DATABASE_API_EXCEPTION", msg), e);
    }

    public static FleetAgentException ociAuthFileConfigException(Exception e, String ociConfigFile) {
        // The parameter order (exception first) differs from most builders here, but the exception
        // is still passed as the cause.
        return new FleetAgentException(ErrorCode.OCI_AUTH_FILE_CONFIG_EXCEPTION, RcvMessages.format("OCI_AUTH_FILE_CONFIG_EXCEPTION", ociConfigFile),e);
    }

    public static FleetAgentException ociRequestParseException(Exception e) {
        return new FleetAgentException(ErrorCode.OCI_REQUEST_PARSE_EXCEPTION, RcvMessages.format("OCI_REQUEST_PARSE_EXCEPTION"),e);
    }

    public static FleetAgentException fengDatabaseConnectionException(String credentialAlias, String tnsAdmin, String walletLocation, Exception e) {
        return new FleetAgentException(ErrorCode.FENG_DATABASE_CONNECTION_EXCEPTION, RcvMessages.format("FENG_DATABASE_CONNECTION_EXCEPTION", credentialAlias, tnsAdmin, walletLocation), e);
    }

    public static FleetAgentException fengDatabaseSqlException(String msg, Exception e) {
        // Combines the caller's context with the exception's own message and keeps the exception
        // as the cause. databaseSqlException below follows the same shape under a different code.
        return new FleetAgentException(ErrorCode.FENG_DATABASE_SQL_ERROR, RcvMessages.format("FENG_DATABASE_SQL_ERROR", msg, e.getMessage()), e);
    }

    public static FleetAgentException fengServerResponseException(String msg) {
        return new FleetAgentException(ErrorCode.FENG_SERVER_RESPONSE_ERROR, RcvMessages.format("FENG_SERVER_RESPONSE_ERROR", msg));
    }

    public static FleetAgentException databaseSqlException(String msg, Exception e) {
        return new FleetAgentException(ErrorCode.DATABASE_SQL_ERROR, RcvMessages.format("DATABASE_SQL_ERROR", msg, e.getMessage()), e);
    }

    public static FleetAgentException databaseSqlError(String msg) {
        // Shares its ErrorCode and key with databaseSqlException but passes only one argument and
        // no cause.
        return new FleetAgentException(ErrorCode.DATABASE_SQL_ERROR, RcvMessages.format("DATABASE_SQL_ERROR", msg));
    }

    public static FleetAgentException directoryCreationError(String directory, IOException e) {
        // This builder and the next two put both the path and the IOException's message into the
        // text and keep the exception as the cause.
        return new FleetAgentException(ErrorCode.FILE_CREATE_DIRECTORY_ERROR, RcvMessages.format("FILE_CREATE_DIRECTORY_ERROR", directory, e.getMessage()), e);
    }

    public static FleetAgentException fileReadError(String file, Exception e) {
        return new FleetAgentException(ErrorCode.FILE_READ_ERROR, RcvMessages.format("FILE_READ_ERROR", file, e.getMessage()), e);
    }

    public static FleetAgentException fileWriteException(String file, IOException e) {
        return new FleetAgentException(ErrorCode.FILE_WRITE_ERROR, RcvMessages.format("FILE_WRITE_ERROR", file, e.getMessage()), e);
    }

    public static FleetAgentException fileMoveError(String src, String dest, IOException e) {
        // The IOException appears only through its message text; it is not passed on as the cause.
        return new FleetAgentException(ErrorCode.FILE_MOVE_ERROR, RcvMessages.format("FILE_MOVE_ERROR", src, dest, e.getMessage()));
    }

    public static FleetAgentException commandExecException(String msg) {
        return new FleetAgentException(ErrorCode.COMMAND_EXEC_ERROR, RcvMessages.format("COMMAND_EXEC_ERROR", msg));
    }

    public static FleetAgentException conflictingProtectedDatabaseId(String cachedId, String userSpecifiedId, String metadataFile) {
        // The arguments are reordered for the message: cached id, then metadata file, then the
        // user-specified id.
        return new FleetAgentException(ErrorCode.CONFLICTING_PROTECTED_DATABASE_ID, RcvMessages.format("CONFLICTING_PROTECTED_DATABASE_ID",
                cachedId, metadataFile, userSpecifiedId));
    }

    public static FleetAgentException unsupportedOperation(String msg) {
        // This builder and ociSdkError below pass the caller's text through without a message-key
        // lookup.
        return new FleetAgentException(ErrorCode.UNSUPPORTED_OPERATION, msg);
    }

    public static FleetAgentException ociSdkError(String msg, BmcException e) {
        return new FleetAgentException(ErrorCode.OCI_SDK_ERROR, msg, e);
    }

    public static FleetAgentException serviceNameNotFound(String dbUniqueName) {
        // Reports that no service name was found for the given unique database name.
        return new FleetAgentException(ErrorCode.SERVICE_NAME_NOT_FOUND, RcvMessages.format("SERVICE_NAME_NOT_FOUND", dbUniqueName));
    }
}
