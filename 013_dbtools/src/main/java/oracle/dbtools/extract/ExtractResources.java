/*
 * Gives the extract tool its localized messages through static methods that all forward to one
 * private instance of a MessagesBase subclass, created when the class loads. Callers pick one of
 * the key constants and pass it to getString or get for plain text, to format with arguments for
 * text that takes values, or to getInteger for a numeric entry. getBundle hands out the underlying
 * ResourceBundle itself. The constructor is private and the instance is static and final, so every
 * lookup goes through the same MessagesBase object and the bundle it holds.
 */
package oracle.dbtools.extract;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class ExtractResources extends MessagesBase {

    // Message keys
    public static final String TYPE_OBJECT_SCRIPT_NAME = "TYPE_OBJECT_SCRIPT_NAME";
    public static final String ENCLOSURE_RIGHT = "ENCLOSURE_RIGHT";
    public static final String FORMAT = "FORMAT";
    public static final String EO_ALL_OBJS = "EO_ALL_OBJS";
    public static final String EXCEPTION_CHECK_LOG = "EXCEPTION_CHECK_LOG";
    /**
     * Keys come in families sharing a stem, such as BEFORE_CREATE with BEFORE_CREATE_TIP and
     * BEFORE_CREATE_SCRIPT; each member is a separate key looked up on its own, so changing one
     * never changes the text of the others.
     */
    public static final String BEFORE_CREATE_SCRIPT = "BEFORE_CREATE_SCRIPT";
    public static final String LOG_FILE_CREATION_ERROR = "LOG_FILE_CREATION_ERROR";
    public static final String INITIAL_TIP = "INITIAL_TIP";
    public static final String VERSION_TIP = "VERSION_TIP";
    public static final String AFTER_LOAD = "AFTER_LOAD";
    public static final String AFTER_LOAD_SCRIPT = "AFTER_LOAD_SCRIPT";
    public static final String ERROR = "ERROR";
    public static final String EXTRACT_TOOL = "EXTRACT_TOOL";
    public static final String DEPLOY_EXIT_WARNING = "DEPLOY_EXIT_WARNING";
    public static final String EXISTS_PROGRESS = "EXISTS_PROGRESS";
    public static final String DEPLOY_EXIT_SEVERE = "DEPLOY_EXIT_SEVERE";
    public static final String OPERATION_BUILD = "OPERATION_BUILD";
    public static final String CONNECTIONS = "CONNECTIONS";
    public static final String TYPE_SPATIAL_META_NEW_NAME = "TYPE_SPATIAL_META_NEW_NAME";
    public static final String EXTRACT_DATA_PROCESS = "EXTRACT_DATA_PROCESS";
    public static final String EO_COLUMNS_TIP = "EO_COLUMNS_TIP";
    public static final String TYPE_CREATE_NAME = "TYPE_CREATE_NAME";
    public static final String EO_DEFAULT_EXPORT_NAME = "EO_DEFAULT_EXPORT_NAME";
    public static final String ENCLOSURES = "ENCLOSURES";
    public static final String EO_WHERE = "EO_WHERE";
    public static final String SOURCE = "SOURCE";
    public static final String ENCLOSURE_LEFT = "ENCLOSURE_LEFT";
    public static final String DEPLOY_EXIT_SUCCESS = "DEPLOY_EXIT_SUCCESS";
    public static final String EXCEPTION = "EXCEPTION";
    public static final String BEFORE_LOAD_TIP = "BEFORE_LOAD_TIP";
    public static final String HEADER = "HEADER";
    public static final String FINAL_TIP = "FINAL_TIP";
    public static final String FOR_ALL_FOLDER = "FOR_ALL_FOLDER";
    public static final String LOCK_CONN_ERR = "LOCK_CONN_ERR";
    public static final String SCRIPT_FILE = "SCRIPT_FILE";
    public static final String BEFORE_CREATE = "BEFORE_CREATE";
    public static final String EO_PRED_SAMPLE = "EO_PRED_SAMPLE";
    public static final String EXTRACT_MESSAGE_TOOLTIP = "EXTRACT_MESSAGE_TOOLTIP";
    public static final String AFTER_CREATE_TIP = "AFTER_CREATE_TIP";
    public static final String QUERY_NAME = "QUERY_NAME";
    public static final String WORKSHEET_NAME = "WORKSHEET_NAME";
    public static final String TYPE_PRE_SCRIPT_NAME = "TYPE_PRE_SCRIPT_NAME";
    public static final String AFTER_CREATE = "AFTER_CREATE";
    public static final String BEFORE_LOAD_SCRIPT = "BEFORE_LOAD_SCRIPT";
    public static final String EO_TITLE_WHERE = "EO_TITLE_WHERE";
    /**
     * The TYPE_..._NAME keys form another such family; only the key strings are fixed in this
     * class, and the wording for each comes from the bundle.
     */
    public static final String TYPE_CREATE_PRE_DATA_NAME = "TYPE_CREATE_PRE_DATA_NAME";
    public static final String EO_PRED_GO = "EO_PRED_GO";
    public static final String DATA_OPTIONS = "DATA_OPTIONS";
    public static final String BEFORE_LOAD = "BEFORE_LOAD";
    public static final String DATA_OBJECTS = "DATA_OBJECTS";
    public static final String FOR_FOLDER = "FOR_FOLDER";
    public static final String EO_TITLE_SCRIPTS = "EO_TITLE_SCRIPTS";
    public static final String AFTER_LOAD_TIP = "AFTER_LOAD_TIP";
    public static final String EO_URL = "EO_URL";
    public static final String AFTER_CREATE_SCRIPT = "AFTER_CREATE_SCRIPT";
    public static final String DDL_OBJECTS = "DDL_OBJECTS";
    public static final String ALL = "ALL";
    public static final String NO_COL_ERROR = "NO_COL_ERROR";
    public static final String EXTRACT_MESSAGE_PAGE = "EXTRACT_MESSAGE_PAGE";
    public static final String RECORD_TERMINATOR = "RECORD_TERMINATOR";
    public static final String TYPE_POST_SCRIPT_NAME = "TYPE_POST_SCRIPT_NAME";
    public static final String FINAL_SCRIPT = "FINAL_SCRIPT";
    public static final String TYPE_TRUNCATE_NAME = "TYPE_TRUNCATE_NAME";
    public static final String OPERATION_DDL = "OPERATION_DDL";
    public static final String EXTRACT_MESSAGE_TITLE = "EXTRACT_MESSAGE_TITLE";
    public static final String FOLDER = "FOLDER";
    /**
     * Unlike every other key, this constant's value is not its own name but two hyphens, so a
     * lookup through it asks the bundle for a key spelled "--".
     */
    public static final String __ =  "--";
    public static final String TYPE_OBJECT_NAME = "TYPE_OBJECT_NAME";
    public static final String TYPE_SPATIAL_META_NEW_CONS_NAME = "TYPE_SPATIAL_META_NEW_CONS_NAME";
    public static final String BEFORE_CREATE_TIP = "BEFORE_CREATE_TIP";
    public static final String FOR = "FOR";
    public static final String FINAL = "FINAL";
    public static final String INITIAL_SCRIPT = "INITIAL_SCRIPT";
    public static final String BAD_FILE_PREVIEW = "BAD_FILE_PREVIEW";
    public static final String DEST = "DEST";
    public static final String EO_URL_TIP = "EO_URL_TIP";
    public static final String TYPE_SPATIAL_META_ALL_CONS_NAME = "TYPE_SPATIAL_META_ALL_CONS_NAME";
    public static final String EO_COLUMNS = "EO_COLUMNS";
    public static final String INITIAL = "INITIAL";
    public static final String TYPE_CREATE_POST_DATA_NAME = "TYPE_CREATE_POST_DATA_NAME";
    public static final String DELIMITER = "DELIMITER";
    public static final String CONNECTION_ICON = "CONNECTION_ICON";
    public static final String TYPE_DATA_NAME = "TYPE_DATA_NAME";
    public static final String EXPANDING_PROGRESS = "EXPANDING_PROGRESS";
    public static final String EO_PRED_OBJ_WHERE = "EO_PRED_OBJ_WHERE";
    public static final String DEPLOY_EXIT_ERROR = "DEPLOY_EXIT_ERROR";
    public static final String EO_TITLE_COLUMNS = "EO_TITLE_COLUMNS";
    public static final String SEPARATE_DATA_FILE = "SEPARATE_DATA_FILE";
    public static final String TYPE_DISABLE_CONSTRAINTS_NAME = "TYPE_DISABLE_CONSTRAINTS_NAME";
    public static final String TYPE_SPATIAL_META_ALL_NAME = "TYPE_SPATIAL_META_ALL_NAME";
    public static final String RECONCILE_PROGRESS = "RECONCILE_PROGRESS";
    public static final String EO_PRED_GLOBAL_WHERE = "EO_PRED_GLOBAL_WHERE";
    public static final String EO_WHERE_TIP = "EO_WHERE_TIP";
    public static final String TYPE_DROP_NAME = "TYPE_DROP_NAME";
    public static final String OPERATION_DATA = "OPERATION_DATA";
    public static final String WHERE_ERROR_TITLE = "WHERE_ERROR_TITLE";
    public static final String EO_PRED_AND = "EO_PRED_AND";
    public static final String TYPE_ENABLE_CONSTRAINTS_NAME = "TYPE_ENABLE_CONSTRAINTS_NAME";
    public static final String SAVE_QUERY = "SAVE_QUERY";

    /**
     * Base name handed to MessagesBase together with a class loader; it equals this class's fully
     * qualified name, and the NON-NLS marker keeps the literal out of string externalization
     * checks.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.extract.ExtractResources"; //$NON-NLS-1$
    /**
     * Built during class initialization, which finishes before any static method below can run, so
     * the forwarding calls never see a null instance.
     */
    private static final ExtractResources INSTANCE = new ExtractResources();

    /**
     * Private, so INSTANCE is the only object; this class's own loader is passed along with the
     * base name for MessagesBase to use when it loads the bundle.
     */
    private ExtractResources() {
        super(BUNDLE_NAME, ExtractResources.class.getClassLoader());
    }

    /**
     * Returns the bundle held by the shared instance, for callers that work with the bundle itself
     * rather than one key at a time.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    /**
     * Delegates to getStringImpl; what comes back for a key absent from the bundle is decided
     * there, not in this class.
     */
    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Alias of getString that returns exactly the same result.
     */
    public static String get(final String key) {
        return getString(key);
    }

    /**
     * Passes the key and the varargs array to formatImpl, which fills the text stored under the
     * key with the arguments; a call with no arguments passes an empty array.
     */
    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Same delegation for entries read as Integer; parsing and any failure handling happen inside
     * getIntegerImpl.
     */
    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
