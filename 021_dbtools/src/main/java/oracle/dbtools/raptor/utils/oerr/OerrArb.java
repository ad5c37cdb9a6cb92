/*
 * Gives static access to the message bundle named by BUNDLE_NAME, keyed by the public constants
 * declared here. A single instance is built when the class initializes, and each static accessor
 * delegates to the corresponding MessagesBase method, so callers only ever pass keys.
 */
package oracle.dbtools.raptor.utils.oerr;

import java.util.ResourceBundle;

public class OerrArb extends oracle.dbtools.core.l8n.MessagesBase {

    public static final String OERR_OUTPUTMATCH_FAILED = "OERR_OUTPUTMATCH_FAILED";
    public static final String OERR_NUMBER = "OERR_NUMBER";
    public static final String GET_FILE_ERROR = "GET_FILE_ERROR";
    public static final String ONLY_ORA_TNS = "ONLY_ORA_TNS";
    public static final String GET_RESOURCE_AS_STREAM = "GET_RESOURCE_AS_STREAM";
    public static final String NO_VALUE_OERR_STRING = "NO_VALUE_OERR_STRING";
    public static final String OERR_NULL = "OERR_NULL";
    public static final String NO_VALUE_OERR_STRING_STRING = "NO_VALUE_OERR_STRING_STRING";
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.utils.oerr.OerrArb"; //$NON-NLS-1$
    /**
     * Built once; all static methods below share it.
     */
    private static final OerrArb INSTANCE = new OerrArb();

    private OerrArb() {
        super(BUNDLE_NAME, OerrArb.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Same result as getString for the same key.
     */
    public static String get(String key) {
        return getString(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
