/*
 * Gives static access to the release command's message texts through one private instance of
 * MessagesBase, built with this class's fully qualified name as the bundle name and with this
 * class's loader. The public constants are the keys callers pass to getString, get, format and
 * getInteger, each of which delegates to that instance.
 */
package oracle.dbtools.extension.project.commands.release;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class ReleaseMessages extends MessagesBase {

    /** Version message key. */
    public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
	
    public static final String RELEASE_RUN_MESSAGE = "RELEASE_RUN_MESSAGE";
    public static final String RELEASE_TAG_AUTHOR_REQUIRED_ERROR = "RELEASE_TAG_AUTHOR_REQUIRED_ERROR";
    public static final String INCLUDE_EXCLUDE_MUTUAL = "INCLUDE_EXCLUDE_MUTUAL";
    public static final String RELEASE_VERSION_REQUIRED_ERROR = "RELEASE_VERSION_REQUIRED_ERROR";
    public static final String RELEASE_TAG_AUTHOR_RESOLUTION_ERROR = "RELEASE_TAG_AUTHOR_RESOLUTION_ERROR";
    public static final String PROCESS_SUCCESS = "PROCESS_SUCCESS";
    public static final String RELEASE_NOT_SUPPORTED = "RELEASE_NOT_SUPPORTED";


    /**
     * Must stay above INSTANCE: static fields initialise in declaration order and this value is
     * not a compile-time constant, so the constructor would otherwise receive null.
     */
    private static final String BUNDLE_NAME = ReleaseMessages.class.getName();
    private static final ReleaseMessages INSTANCE = new ReleaseMessages();

    private ReleaseMessages() {
        super(BUNDLE_NAME, ReleaseMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Shorter alias that returns exactly what getString returns for the same key.
     */
    public static String get(final String key) {
        return getString(key);
    }

    /**
     * Fills the key's message text with the given arguments through the instance's formatImpl.
     */
    public static String format(final String key, final Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
