/*
 * Gives static access to localized transfer messages. The string constants are the lookup keys,
 * and every lookup goes through one private instance built over the
 * oracle.dbtools.transfer.TransferMessages bundle.
 */
package oracle.dbtools.transfer;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class TransferMessages extends MessagesBase {
    /**
     * Each constant's value is the bundle key itself. Some keys use dots and others underscores,
     * so pass the constant rather than retyping the text.
     */
    public static final String LocationTestInfo_PASS = "LocationTestInfo.PASS";
    ;
    public static final String Oci_MD5_CHECK_FAILED = "Oci_MD5_CHECK_FAILED";
    ;
    public static final String DbDirectory_CANT_FIND_SQL =
        "DbDirectory_CANT_FIND_SQL";
    ;
    public static final String DbmsCloud_NO_CREDS_AVAIL =
        "DbmsCloud_NO_CREDS_AVAIL";
    ;
    public static final String LocationTestInfo_NOT_FOUND =
        "LocationTestInfo.NOT_FOUND";
    ;
    public static final String LocationTestInfo_NOT_ENABLED =
        "LocationTestInfo.NOT_ENABLED";
    ;
    public static final String LocationTestInfo_NOT_FOUND_NO_PROMPT =
        "LocationTestInfo.NOT_FOUND_NO_PROMPT";
    ;
    public static final String TransferControlTask_doPreprocessingOnTarget_noTgtDir =
        "TransferControlTask.doPreprocessingOnTarget.noTgtDir";
    ;
    public static final String TransferUnsupportedOp =
        "TransferUnsupportedOp";
    ;
    public static final String LocationTestInfo_FAIL = "LocationTestInfo.FAIL";
    ;
    public static final String LocationTestInfo_NO_FACTORY =
        "LocationTestInfo.NO_FACTORY";
    ;
    public static final String LocationTestInfo_USER_CANCELLED =
        "LocationTestInfo.USER_CANCELLED";
    ;
    public static final String DbmsCloud_CONN_NOT_AVAILABLE =
        "DbmsCloud_CONN_NOT_AVAILABLE";
    ;
    public static final String DbDirectory_FILE_NOT_FOUND =
        "DbDirectory_FILE_NOT_FOUND";
    ;
    public static final String TransferControlTask_doPreprocessingOnTarget_noSpace =
        "TransferControlTask.doPreprocessingOnTarget.noSpace";
    ;
    public static final String TransferControlTask_doPreprocessingOnTarget_warn =
        "TransferControlTask.doPreprocessingOnTarget.warn";
    ;
    public static final String DbmsCloud_CON_REQ = "DbmsCloud_CON_REQ";
    ;
    public static final String TransferControlTask_doPreprocessingOnTarget_noSpaceDetail =
        "TransferControlTask.doPreprocessingOnTarget.noSpaceDetail";
    ;
    private static final String BUNDLE_NAME =
        "oracle.dbtools.transfer.TransferMessages"; //$NON-NLS-1$

    /**
     * Created once when the class loads; each static method below delegates to it.
     */
    private static final TransferMessages INSTANCE = new TransferMessages();

    private TransferMessages() {
        // Loads the bundle with this class's own class loader, so it resolves from wherever this
        // class was loaded.
        super(BUNDLE_NAME, TransferMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Gives the same result as getString, under a shorter name.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * Looks up the message for the key and fills in the arguments through MessagesBase's
     * formatImpl.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Reads the value stored under the key as an Integer through MessagesBase.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
