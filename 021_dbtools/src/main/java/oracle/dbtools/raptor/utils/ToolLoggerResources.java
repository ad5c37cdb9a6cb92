/*
 * Gives static access to the localized message bundle named by BUNDLE_NAME, whose keys are the
 * public string constants below. One private instance is built when the class initializes, and
 * each static accessor forwards to the matching method inherited from MessagesBase. Callers never
 * construct the class; they pass a key constant such as LOG_STEP_START to getString or format.
 */
package oracle.dbtools.raptor.utils;

import java.util.ResourceBundle;

public class ToolLoggerResources extends oracle.dbtools.core.l8n.MessagesBase {

    public static final String LOG_PROCESS_END = "LOG_PROCESS_END";
    public static final String LOG_TOOL_END = "LOG_TOOL_END";
    public static final String TIMINGELAPSEDTOTAL = "TIMINGELAPSEDTOTAL";
    public static final String EXCEPTION_CHECK_LOG = "EXCEPTION_CHECK_LOG";
    public static final String EXCEPTION = "EXCEPTION";
    public static final String LOG_FILE_CREATION_ERROR = "LOG_FILE_CREATION_ERROR";
    public static final String LOG_WARNING = "LOG_WARNING";
    public static final String LOG_STEP_START = "LOG_STEP_START";
    public static final String LOG_SEPARATOR = "LOG_SEPARATOR";
    public static final String LOG_STEP_END = "LOG_STEP_END";
    public static final String TIMINGELAPSED = "TIMINGELAPSED";
    public static final String LOG_ERROR = "LOG_ERROR";
    public static final String LOG_PROCESS_START = "LOG_PROCESS_START";
    public static final String LOG_TOOL_START = "LOG_TOOL_START";
    public static final String TOOL = "TOOL";
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.utils.ToolLoggerResources"; //$NON-NLS-1$
    /**
     * Created eagerly at class initialization; every static method below goes through this single
     * instance.
     */
    private static final ToolLoggerResources INSTANCE = new ToolLoggerResources();

    private ToolLoggerResources() {
        // Hands the bundle name and this class's own class loader to MessagesBase for the bundle
        // lookup.
        super(BUNDLE_NAME, ToolLoggerResources.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Alias of getString; same key, same result.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * The arguments fill the placeholders of the message stored under key; formatImpl in
     * MessagesBase does the formatting.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
