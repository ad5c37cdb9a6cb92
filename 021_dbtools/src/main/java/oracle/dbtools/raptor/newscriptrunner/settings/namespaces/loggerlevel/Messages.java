/*
 * Gives static access to the loggerlevel resource bundle through one eagerly created instance.
 * Each lookup and format call delegates to the MessagesBase implementation on that instance. The
 * constants name the keys that LoggerLevelNamespace uses for table headers and invalid-level
 * errors.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.loggerlevel;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Messages extends MessagesBase {

    public static final String LOGGERLEVEL_SHOW_LOGGER = "LOGGERLEVEL_SHOW_LOGGER";
    public static final String LOGGERLEVEL_SHOW_LEVEL = "LOGGERLEVEL_SHOW_LEVEL";
    public static final String LOGGERLEVEL_INVALID_LEVEL = "LOGGERLEVEL_INVALID_LEVEL";

    private static final String BUNDLE_NAME =
            "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.loggerlevel.Messages";

    private static final Messages INSTANCE = new Messages();

    private Messages() {
        // The bundle is resolved with this class's own class loader.
        super(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) {
        // Same lookup as getString.
        return getString(key);
    }

    /**
     * Fills the message's placeholders with the arguments, such as the rejected level token for
     * LOGGERLEVEL_INVALID_LEVEL.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
