/*
 * Gives static access to the message bundle named by BUNDLE_NAME, whose keys are the public
 * constants. One private instance is created at class initialization, and each static method
 * forwards to the inherited MessagesBase method of the same purpose.
 */
package oracle.dbtools.raptor.utils.oerr;

import java.util.ResourceBundle;

public class Messages extends oracle.dbtools.core.l8n.MessagesBase {

    public static final String WriteXML_8 = "WriteXML.8";
    public static final String WriteXML_9 = "WriteXML.9";
    public static final String WriteXML_20 = "WriteXML.20";
    public static final String WriteXML_18 = "WriteXML.18";
    public static final String WriteXML_17 = "WriteXML.17";
    public static final String OERR_DESCRIPTION = "OERR_DESCRIPTION";
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.utils.oerr.Messages"; //$NON-NLS-1$
    /**
     * The only instance; the private constructor keeps it so.
     */
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Alias of getString.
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
