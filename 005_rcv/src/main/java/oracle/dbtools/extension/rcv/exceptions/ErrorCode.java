package oracle.dbtools.extension.rcv.exceptions;

/**
 * The return error codes table for Fleet Agent.
 */
public enum ErrorCode {

    /**
     * Unhandled exception
     */
    UNHANDLED_EXCEPTION("00000"),

    /**
     * Invalid command option passed
     */
    INVALID_OPTION("00001"),

    /**
     * Missing command option value
     */
    MISSING_OPTION("00002"),

    /**
     * The user is attempting to modify the default protection policy from the command line
     */
    DEFAULT_PROTECTION_POLICY_NOT_CONFIGURABLE("00003"),

    /**
     * The input policy is not valid
     */
    NO_SUCH_POLICY_EXCEPTION( "00004"),

    /**
     * Multiple protection policies with the same name exist
     */
    MULTIPLE_POLICIES_FOUND_EXCEPTION("00005"),

    /**
     * Conflicting protected database ID
     */
    CONFLICTING_PROTECTED_DATABASE_ID("00006"),

    /**
     * Invalid checks entered while running 'chw'
     */
    CHW_INVALID_CHECK_NAME_ERROR("00007"),

    /**
     * Invalid group name entered while running 'chw'
     */
    CHW_INVALID_GROUP_NAME_ERROR("00008"),


    /**
     * Timeout while calling addResourceLifecycle
     */
    ADD_RESOURCE_LIFECYCLE_STATUS_TMT("000101"),

    /**
     * Timeout while waiting for protected database to be reported
     */
    RPD_WAIT_TMT("000102"),

    /**
     * Timeout while updating the database status
     */
    UPD_DB_STATUS_TMT("000103"),

    /**
     * Timeout while getting the current lifecycle status of addResourceLifecycle
     */
    ARS_SS_LIFECYCLE_STATUS_TMT("00104"),

    /**
     * Timeout while polling if remove recovery service subnet workrequest succeeded
     */
    REMOVE_RSS_TMT("00105"),

    /**
     * RCV Commands can only be run one running at a time
     */
    ANOTHER_COMMAND_IS_RUNNING("00106"),

    /**
     * Wait for rcvs response was interrupted
     */
    RCVS_INTERRUPTED_WAIT_EXCEPTION("00107"),


    /**
     * Error reading a file
     */
    FILE_READ_ERROR( "00200"),

    /**
     * Error writing to a file
     */
    FILE_WRITE_ERROR("00201"),

    /**
     * Error moving a file
     */
    FILE_MOVE_ERROR("00202"),


    /**
     * Error creating a directory
     */
    FILE_CREATE_DIRECTORY_ERROR("00203"),


    /**
     * Error loading PDB and DB metadata JSON files
     */
    PDB_METADATA_LOAD_EXCEPTION("00210"),


    /**
     * Error storing PDB and DB metadata JSON files to disk
     */
    PDB_METADATA_SAVE_EXCEPTION("00211"),

    /**
     * Error trying to create a wallet
     */
    WALLET_CREATE_WALLET_EXCEPTION("00212"),

    /**
     * Error adding a new credential
     */
    WALLET_ADD_CREDENTIAL_EXCEPTION("00213"),

    /**
     * Error opening / accessing a wallet
     */
    WALLET_WALLET_WORK_EXCEPTION( "00214"),

    /**
     * Error loading or storing the wallet store
     */
    WALLET_STORE_WORK_EXCEPTION("00215"),

    /**
     * Error migrating an existing wallet to the new wallet schema
     */
    WALLET_MIGRATION_ERROR( "00216"),

    /**
     * Error updating client configuration files
     */
    UCW_UPDATE_CLIENT_CONF_ERROR( "00217"),

    /**
     * Error parsing a JSON request
     */
    METADATA_JSON_PROCESSING_EXCEPTION("00218"),

    /**
     * Error parsing a JSON request received from OCI
     */
    OCI_REQUEST_PARSE_EXCEPTION("00219"),

    /**
     * Error generating or reading oci.auth and oci.cfg files
     */
    OCI_AUTH_FILE_CONFIG_EXCEPTION("00220"),

    /**
     * VPC or Private Subnet user wallet not found
     */
    APD_VPC_USER_WALLET_ERROR("00221"),

    /**
     * Cannot find database metadata when calling removeProtectedDatabase
     */
    RPD_RM_METADATA_ERROR("00222"),


    /**
     * Cannot create SSHConnection to specified host
     */
    SSH_CREATE_CONNECTION_EXCEPTION("00223"),

    /**
     * Cannot create SSHDChannel to specified host
     */
    SSH_CHANNEL_EXCEPTION("00224"),

    /**
     * An exception occurred while copying files over SSH to a remote host
     */
    SSH_FILE_COPY_EXCEPTION("00225"),

    /**
     * An exception trying to save a named connection to disk
     */
    NAMED_CONN_SAVE_ERROR("00226"),

    /**
     * An exception while saving a scheduler-related file to disk
     */
    SCHEDULER_FILE_ERROR("00227"),

    /**
     * Error storing JSON metadata to disk
     */
    METADATA_FILE_SAVE_EXCEPTION("00228"),

    /**
     * Error reading or storing metadata in the global storage folder
     */
    METADATA_GLOBAL_DIR_EXCEPTION("00229"),

    /**
     * We failed to update permissions and/or ownership of files created by the agent
     */
    FILE_PERMS_UPDATE_EXCEPTION("00230"),

    /**
     * Error signifying a file changed unexpectedly
     */
    FILE_CHANGED_EXCEPTION("00231"),


    /**
     * Database not onboarded with Private Database service
     */
    PD_DB_NOT_ONBOARDED("00300"),


    /**
     * Error checking if PDB exists
     */
    PD_CHECK_PDB_ERROR("00301"),



    /**
     * Exception when calling the OCI Database API
     */
    OCI_DATABASE_API_EXCEPTION( "00302"),

    /**
     * Error signifying an RCV command was run against an unsupported target
     */
    UNSUPPORTED_OPERATION("00303"),


    /**
     * An error was thrown when trying to find the service name in tnsnames file
     */
    SERVICE_NAME_NOT_FOUND("00304"),

    /**
     * Error signifying an invalid state while removing a resource
     */
    REMOVE_RESOURCE_INVALID_STATE("00305"),

    /**
     * An exception was encountered while running the CHECK workflow
     */
    CHW_CHECKS_ERROR("00306"),

    /**
     * An error was thrown in precheck phase of a workflow
     */
    PRECHECK_ERROR("00307"),

    /**
     * Error while checking target redo logs user in db
     */
    ERR_CONF_REDO_USER_ERROR("00308"),

    /**
     * Error in retrieving REST API endpoint
     */
    METADATA_GET_SERVICE_ENDPOINT_EXCEPTION( "00309"),

    /**
     * Error parsing scheduler jobs json
     */
    SCHEDULER_JOB_SYNTAX_ERROR("00310"),

    /**
     * Error loading scheduler jobs json
     */
    SCHEDULER_LOAD_JOBS_SYNTAX_ERROR("00311"),

    /**
     * No Oracle Home found
     */
    NO_ORACLE_HOME("00312"),


    /**
     * An error was thrown when calling UCW HTTP API
     */
    UPD_HTTP_CALL_ERROR("00400"),

    /**
     * An unhandled OCI exception happened
     */
    OCI_SDK_ERROR("00401"),

    /**
     * There was an error calling the getRecoveryServiceSubnet operation
     */
    RCVS_GET_RECOVERY_SERVICE_SUBNET_EXCEPTION( "00402"),

    /**
     * Error calling getProtectedDatabase on RCVS Agent
     */
    RCVS_GET_PROTECTED_DATABASE_EXCEPTION("00403"),

    /**
     * Wallet credentials not found or incorrect
     */
    AUTH_ERROR("00404"),

    /**
     * The target database cannot be onboarded
     */
    APD_ONBOARD_DB_ERROR("00405"),


    /**
     * Error getting the status of addResourceLifecycle
     */
    APD_LIFECYCLE_GET_STATUS("00406"),

    /**
     * On polling status of AddResourceLifecycle, an unexpected state was encountered
     */
    APD_LIFECYCLE_STATUS_ERROR("00407"),

    /**
     * The target database cannot be removed
     */
    RPD_REMOVE_DB_ERROR("00408"),

    /**
     * On polling status of RemoveResourceLifecycle, an unexpected state was encountered
     */
    RPD_LIFECYCLE_ERROR("00409"),

    /**
     * Error fetching the protected database configuration
     */
    RCVS_FETCH_PROTECTED_DATABASE_CONFIG_EXCEPTION("00410"),


    /**
     * An exception was encountered call RCVS getProtectionPolicy
     */
    RCVS_GET_PROTECTION_POLICY_EXCEPTION("00411"),

    /**
     * An exception was encountered while creating the recovery service subnet
     */
    RCVS_CREATE_RECOVERY_SERVICE_SUBNET_EXCEPTION("00412"),


    /**
     * Failed to run a system command
     */
    COMMAND_EXEC_ERROR("01000"),

    /**
     * An error was thrown while running a remote command in a workflow
     */
    WF_REMOTE_COMMAND_ERROR("01001"),

    /**
     * Error signifying an issue with taking a backup with a particular channel type
     */
    APD_RMAN_BACKUP_CF_ERROR("01002"),

    /**
     * Error saving a named connection through SQLcl
     */
    NAMED_CONN_SAVE_SQLCL_ERROR("01003"),

    /**
     * Error registering remote database with restore point agent
     */
    APD_REGISTER_DB_ERROR("01004"),

    /**
     * Error starting the scheduler daemon
     */
    SCHEDULER_START_DAEMON_ERROR("01005"),

    /**
     * Error checking for SYSBACKUP , if grant fails
     */
    SYSBACKUP_CREATION_ERROR("01006"),

    /**
     * Error signifying that an SSH password is expired
     */
    SSH_PASSWORD_EXPIRED_ERROR("01007"),

    /**
     * An operation needed to be run as root but was attempted by a different user
     */
    MUST_RUN_AS_ROOT("01008"),

    /**
     * Error while calling RMAN
     */
    RMAN_ERROR("01009"),


    /**
     * Error while executing a SQL statement
     */
    DATABASE_SQL_ERROR("02000"),



    /**
     * Error logging the notice to trace
     */
    ERR_INIT_LOG_DEST_DB_EXCEPTION("02001"),

    /**
     * Database from where ctman was to be executed was not configured
     */
    TASKMAN_DB_NOT_CONFIGURED_ERROR("03000"),

    /**
     * Database from where ctman was to be executed was not registered
     */
    TASKMAN_DB_NOT_REGISTERED_ERROR("03001"),

    /**
     * The user has provided an action that is not in any of the available actions
     */
    TASKMAN_INCORRECT_ACTION_ERROR("03002"),

    /**
     * Error signifying that a taskman task has expired
     */
    TASKMAN_TASK_EXPIRED_ERROR("03003"),

    /**
     * Generic error thrown when executing a taskman task
     */
    TASKMAN_TASK_UNKNOWN_ERROR("03004"),

    /**
     * Generic error for RCV CommandEngine
     */
    COMMAND_ENGINE_ERROR("03005"),

    /**
     * Exception while connecting to the DB for FTW
     */
    FENG_DATABASE_CONNECTION_EXCEPTION("03006"),


    /**
     * Failure to perform an action related to FTW engine
     */
    FTW_ENGINE_ACTION_EXCEPTION("03007"),

    /**
     * An error happened while processing an action related to FTW engine
     */
    FTW_ENGINE_ACTION_ERROR("03008"),

    /**
     * Exception while executing a SQL statement related to FTW engine
     */
    FENG_DATABASE_SQL_ERROR("03009"),

    /**
     * There was a server-side error that FTW Engine was not able to fully handle
     */
    FENG_SERVER_RESPONSE_ERROR("03010"),


    /**
     * Invalid DNS Entry
     */
    DNS_ERROR("04000");

    /**
     * The error code
     */
    private final String code;

    /**
     * Class constructor
     * @param code The numeric code of the error
     */
    ErrorCode( String code ) {
        // Codes are plain strings, not numbers, so leading zeros are kept in messages, e.g.
        // "00231" prints as RCV-00231. Nothing here enforces a length or uniqueness, so new codes
        // must be checked by hand against the list.
        this.code = code;
    }

    /**
     * Returns the numeric error code
     * @return the error code string
     */
    public String getCode() { return code; }
}
