package oracle.dbtools.sqlcl.commands.dg;

/**
 * Status of a Data Guard operation.
 */
class DgStatus {

    // Error codes
    public static final int DMON_ERROR_OK = 0;
    public static final int DMON_ERROR_FAILED = 16501;
    public static final int DMON_ERROR_WARNING = 16502;
    public static final int DMON_ERROR_BAD_STATE = 16516;
    public static final int DMON_ERROR_REDIRECT = 16523;
    public static final int DMON_ERROR_RESTART = 16570;
    public static final int DMON_ERROR_NOTMEMBER = 16596;
    public static final int DMON_ERROR_FINDPROP = 16606;
    public static final int DMON_ERROR_SHUTDOWN = 16631;
    public static final int DMON_ERROR_REINSTINPROG = 16657;
    public static final int DMON_ERROR_SESSION_DRAIN = 16805;

    /**
     * Severity reuses the DMON codes, so a severity value can be compared directly with a
     * dmonError code.
     */
    public static final int SEVERITY_SUCCESS = DMON_ERROR_OK;
    public static final int SEVERITY_WARNING = DMON_ERROR_WARNING;
    public static final int SEVERITY_ERROR = DMON_ERROR_FAILED;

    // Status severity: one of the SEVERITY_* values
    int severity = SEVERITY_SUCCESS;

    // One of the DMON_ERROR_* codes
    int dmonError = DMON_ERROR_OK;
}
