/*
 * Gives static access to localized text for the describe namespace through one shared instance
 * bound to the bundle named in BUNDLE_NAME. Each static method delegates to the matching
 * MessagesBase method. The three key constants name the usage, invalid-depth and SHOW templates
 * that DescribeNamespace formats.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.describe;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Messages extends MessagesBase {
    public static final String SET_DESCRIBE_DEPTH_INVALID = "SET_DESCRIBE_DEPTH_INVALID";
    public static final String SET_DESCRIBE_USAGE = "SET_DESCRIBE_USAGE";
    public static final String SHOW_DESCRIBE = "SHOW_DESCRIBE";

    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.describe.Messages";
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
     * Same result as getString; both names resolve through the shared instance.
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
