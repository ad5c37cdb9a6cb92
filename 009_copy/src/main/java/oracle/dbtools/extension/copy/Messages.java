/*
 * Resolves the copy command's user-facing text from one resource bundle, with keys given as the
 * string constants below. A single private instance is built when the class initializes, so
 * callers use only the static methods. Each static method forwards to the matching MessagesBase
 * implementation on that instance, so lookup and formatting behave as MessagesBase defines them.
 */
package oracle.dbtools.extension.copy;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Typed accessor for the module-local copy extension resource bundle,
 * backed by {@link MessagesBase}.
 */
public class Messages extends MessagesBase {

    /**
     * Each constant's value is the literal key in the bundle and matches its field name, except
     * this one, whose key holds a dot where the field name has an underscore.
     */
    public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
    public static final String COPY_CREATE_ERROR = "COPY_CREATE_ERROR";
    public static final String EXT_NAME = "EXT_NAME";
    public static final String COPY_SYNTAX_ERROR = "COPY_SYNTAX_ERROR";
    public static final String COPY_ROWS_COMMITED_TWO_ARG = "COPY_ROWS_COMMITED_TWO_ARG";
    public static final String COPY_USING_NOT_DESCRIBED = "COPY_USING_NOT_DESCRIBED";
    public static final String COPY_DESTINATION_DOES_EXIST = "COPY_DESTINATION_DOES_EXIST";
    public static final String EXT_DESC = "EXT_DESC";
    public static final String COPY_ROWS_COMMITED = "COPY_ROWS_COMMITED";
    public static final String COPY_DEFAULT_HOST = "COPY_DEFAULT_HOST";
    public static final String COPY_UNLIMITED_LONG = "COPY_UNLIMITED_LONG";
    public static final String COPY_LONG = "COPY_LONG";
    public static final String COPY_TABLE_CREATED = "COPY_TABLE_CREATED";
    public static final String COPY_UNKNOWN = "COPY_UNKNOWN";
    public static final String COPY_UNSUPPORTED_NATIONAL = "COPY_UNSUPPORTED_NATIONAL";
    public static final String COPY_ROWS_INSERTED = "COPY_ROWS_INSERTED";
    public static final String COPY_NUMBER_OF_SRC_COLUMNS_MORE_THAN_DEST = "COPY_NUMBER_OF_SRC_COLUMNS_MORE_THAN_DEST";
    public static final String COPY_ERR_SYSDBA = "COPY_ERR_SYSDBA";
    public static final String COPY_CONNECTION_FAILED = "COPY_CONNECTION_FAILED";
    public static final String COPY_NUMBER_OF_SRC_COLUMNS_LESS_THAN_DEST = "COPY_NUMBER_OF_SRC_COLUMNS_LESS_THAN_DEST";
    public static final String COPY_ROWS_SELECTED = "COPY_ROWS_SELECTED";
    public static final String COPY_NUMBER_OF_ROWS = "COPY_NUMBER_OF_ROWS";
    public static final String COPY_FAILED_TO_LOCK_CONNECTION = "COPY_FAILED_TO_LOCK_CONNECTION";
    public static final String COPY_EITHER_FROM_OR_TO = "COPY_EITHER_FROM_OR_TO";
    public static final String COPY_DESTINATION_DOES_NOT_EXIST = "COPY_DESTINATION_DOES_NOT_EXIST";
    public static final String COPY_DEFAULT = "COPY_DEFAULT";
    public static final String COPY_COMMIT_WHEN_DONE = "COPY_COMMIT_WHEN_DONE";
    public static final String COPY_COMMIT = "COPY_COMMIT";
    public static final String COPY_DESTINATION_WAS_NOT_CREATED = "COPY_DESTINATION_WAS_NOT_CREATED";
    public static final String COPY_ARRAY = "COPY_ARRAY";
    public static final String COPY_NUMBER_OF_COLUMNS_MISMATCH = "COPY_NUMBER_OF_COLUMNS_MISMATCH";
    public static final String COPY_ARRAY_CLASSIC = "COPY_ARRAY_CLASSIC";

    /**
     * The bundle base name is this class's own fully qualified name.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.extension.copy.Messages";
    /**
     * Created eagerly during class initialization, so the bundle is set up before any static
     * accessor runs.
     */
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        // Passes this class's own loader, so the bundle is found through the loader of the module
        // that holds this class rather than through a caller's.
        super(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String s) {
        return INSTANCE.getStringImpl(s);
    }

    /**
     * Alias that returns the same result as getString for the same key.
     */
    public static String get(String s) {
        return getString(s);
    }

    /**
     * Hands the varargs to formatImpl as a single array.
     */
    public static String format(String s, Object ... args) {
        return INSTANCE.formatImpl(s, args);
    }

    /**
     * Returns a boxed Integer, reading the entry for the key through the base class.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

}
