/*
 * Gives static access to the localized messages of the global settings, such as the edit file
 * error and format hint, through one eagerly created MessagesBase instance tied to this class's
 * loader. The public constants name keys in that bundle; the static methods forward to the
 * instance.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Messages extends MessagesBase {

    /**
     * Constant values equal their names and match the keys looked up elsewhere, e.g.
     * EditfileSetting asks for EDITFILE_REQUIRES_FILENAME.
     */
    public static final String APPINFONULL = "APPINFONULL"; 
    public static final String EDITFILE_FORMAT = "EDITFILE_FORMAT"; 
    public static final String APPINFO_MAX_STRING_ERROR = "APPINFO_MAX_STRING_ERROR"; 
    public static final String SHOWAUTOCOMMITEVERYN = "SHOWAUTOCOMMITEVERYN"; 
    public static final String CONTAINER_NOT_SUPPORTED = "CONTAINER_NOT_SUPPORTED"; 
    public static final String AUTO_COMMIT_NUMBER_FORMAT_EXCEPTION = "AUTO_COMMIT_NUMBER_FORMAT_EXCEPTION"; 
    public static final String APPINFO = "APPINFO"; 
    public static final String SCRIPT_AUTOCOMMIT_FORCED_OFF_CONNECTION_AUTOCOMMIT_ON = "SCRIPT_AUTOCOMMIT_FORCED_OFF_CONNECTION_AUTOCOMMIT_ON"; 
    public static final String CONTAINER_VERSION_TOO_LOW = "CONTAINER_VERSION_TOO_LOW"; 
    public static final String EDITFILE_REQUIRES_FILENAME = "EDITFILE_REQUIRES_FILENAME"; 
    public static final String COMMIT_COMPLETE = "COMMIT_COMPLETE"; 
    public static final String AUTO_COMMIT_RANGE = "AUTO_COMMIT_RANGE"; 
    public static final String COMMIT_FAILED = "COMMIT_FAILED"; 
    public static final String CONTAINER_NO_RESULT = "CONTAINER_NO_RESULT"; 
    public static final String SETUNKNOWN_AUTOCOMMIT_OPTION = "SETUNKNOWN_AUTOCOMMIT_OPTION"; 
    private static final String BUNDLE_NAME =
        "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global.Messages";
    /**
     * Single shared instance created at class initialization; all static accessors read through
     * it.
     */
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super("oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global.Messages",
           Messages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Same as getString.
     */
    public static String get(String key) {
        return getString(key);
   	}

    /**
     * Fills the message under key with the arguments via the base class's formatting.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Returns the entry under key as an Integer via the base class.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
