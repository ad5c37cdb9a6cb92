/*
 * Message keys and static lookup helpers for the load service's localized text. Each public String
 * constant is a key into one resource bundle, and its value equals its own name. One instance,
 * created when the class is initialized, backs every static method; each method forwards to the
 * inherited getResourceBundle, getStringImpl, formatImpl or getIntegerImpl. LoadAPI, for example,
 * joins format(INVALID_LOAD_PARM, parmName), a space and getString(LOAD_START_ERROR) to build its
 * startup error text.
 */
package oracle.dbtools.data.loadservice;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class LoadResources extends MessagesBase {

    /**
     * Each value must match an entry in the bundle; the NON-NLS markers only tell tooling these
     * literals are keys, not text to translate.
     */
    public static final String STAT_LAST_COMMITTED = "STAT_LAST_COMMITTED"; //$NON-NLS-1$

    public static final String SCAN_SKIPPED = "SCAN_SKIPPED"; //$NON-NLS-1$

    public static final String COLUMN_NAME = "COLUMN_NAME"; //$NON-NLS-1$

    public static final String TABLE_EXIST = "TABLE_EXIST"; //$NON-NLS-1$

    public static final String LOAD_COMPLETED = "LOAD_COMPLETED"; //$NON-NLS-1$

    public static final String INFO = "INFO"; //$NON-NLS-1$

    public static final String HEADER_NOT_FOUND = "HEADER_NOT_FOUND"; //$NON-NLS-1$

    public static final String STAT_ROWS_PROCESSED = "STAT_ROWS_PROCESSED"; //$NON-NLS-1$

    public static final String STAT_ELAPSED_TIME = "STAT_ELAPSED_TIME"; //$NON-NLS-1$

    public static final String LOAD_PROGRESS_INS_FAIL = "LOAD_PROGRESS_INS_FAIL"; //$NON-NLS-1$

    public static final String READER_START_ERR = "READER_START_ERR"; //$NON-NLS-1$

    public static final String LOAD_PROGRESS_INS_FAIL2 = "LOAD_PROGRESS_INS_FAIL2"; //$NON-NLS-1$

    public static final String TABLE_NOT_EXIST = "TABLE_NOT_EXIST"; //$NON-NLS-1$

    public static final String FMT_ERR = "FMT_ERR"; //$NON-NLS-1$

    public static final String TIMESTAMPTZ_FORMAT_DET = "TIMESTAMPTZ_FORMAT_DET"; //$NON-NLS-1$

    public static final String ERROR = "ERROR"; //$NON-NLS-1$

    public static final String LOAD_PROGRESS_INS = "LOAD_PROGRESS_INS"; //$NON-NLS-1$

    public static final String TIMESTAMP_FORMAT_DET = "TIMESTAMP_FORMAT_DET"; //$NON-NLS-1$

    public static final String OMITTED_COLS = "OMITTED_COLS"; //$NON-NLS-1$

    public static final String EXIT_WARNING = "EXIT_WARNING"; //$NON-NLS-1$

    /**
     * LoadAPI passes one argument here, the name of the failing parameter, such as CONNECTION or
     * LOAD_PARMS.
     */
    public static final String INVALID_LOAD_PARM = "INVALID_LOAD_PARM"; //$NON-NLS-1$

    public static final String CREATE_TABLE_ERR = "CREATE_TABLE_ERR"; //$NON-NLS-1$

    public static final String EXIT_ERROR = "EXIT_ERROR"; //$NON-NLS-1$

    public static final String EXIT_SEVERE = "EXIT_SEVERE"; //$NON-NLS-1$

    public static final String STAT_NONE_COMMITTED = "STAT_NONE_COMMITTED"; //$NON-NLS-1$

    public static final String SCAN_ERR = "SCAN_ERR"; //$NON-NLS-1$

    public static final String HEADER_REQUIRED = "HEADER_REQUIRED"; //$NON-NLS-1$

    public static final String CONNECTION_ERR = "CONNECTION_ERR"; //$NON-NLS-1$

    /**
     * LoadAPI raises this one when the SCRIPT method is chosen but no script output stream was
     * given.
     */
    public static final String SCRIPT_OUTPUT_REQUIRED = "SCRIPT_OUTPUT_REQUIRED"; //$NON-NLS-1$

    public static final String LOAD_FAILED = "LOAD_FAILED"; //$NON-NLS-1$

    public static final String RESPONSE_START_ERR = "RESPONSE_START_ERR"; //$NON-NLS-1$

    public static final String EXIT_SUCCESS = "EXIT_SUCCESS"; //$NON-NLS-1$

    public static final String LOAD_PROGRESS_INS2 = "LOAD_PROGRESS_INS2"; //$NON-NLS-1$

    public static final String LOAD_CANCELLED = "LOAD_CANCELLED"; //$NON-NLS-1$

    public static final String UNKNOWN_COL = "UNKNOWN_COL"; //$NON-NLS-1$

    /**
     * LoadAPI appends this after a space to other messages, and also uses it alone when a service
     * start returns EXIT_SEVERE.
     */
    public static final String LOAD_START_ERROR = "LOAD_START_ERROR"; //$NON-NLS-1$

    public static final String SCRIPT_START_ERR = "SCRIPT_START_ERR"; //$NON-NLS-1$

    public static final String ROW = "ROW"; //$NON-NLS-1$

    public static final String STAT_ROWS_ERROR = "STAT_ROWS_ERROR"; //$NON-NLS-1$

    public static final String LOAD_START = "LOAD_START"; //$NON-NLS-1$

    public static final String DATE_FORMAT_DET = "DATE_FORMAT_DET"; //$NON-NLS-1$

    public static final String CONNECTION_ERR2 = "CONNECTION_ERR2"; //$NON-NLS-1$

    /**
     * LoadAPI raises this one when the script output is the very same stream object as the
     * response stream.
     */
    public static final String SCRIPT_OUTPUT_CONFLICT = "SCRIPT_OUTPUT_CONFLICT"; //$NON-NLS-1$

    public static final String LOAD_PROGRESS_GEN = "LOAD_PROGRESS_GEN"; //$NON-NLS-1$

    /**
     * The bundle has the same package and class name as this class.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.data.loadservice.LoadResources"; //$NON-NLS-1$

    /**
     * Every static method runs against this single shared instance.
     */
    private static final LoadResources INSTANCE = new LoadResources();

    /**
     * The constructor is private, so INSTANCE stays the only object. The bundle is resolved
     * through the loader that loaded this class.
     */
    private LoadResources() {
        super(BUNDLE_NAME, LoadResources.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * This is an alias for getString with the same result.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * The varargs array goes through unchanged, so the order of the arguments must match the
     * placeholders in the message.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

}
