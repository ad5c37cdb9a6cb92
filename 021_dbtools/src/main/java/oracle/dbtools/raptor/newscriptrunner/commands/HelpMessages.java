package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Short descriptions of the commands for the help index, keyed &lt;COMMAND&gt;_DESC, plus help
 * text by tag.
 */
public class HelpMessages extends MessagesBase {

    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages";

    /**
     * One shared instance, created when the class loads; the static methods read the bundle
     * through it.
     */
    private static final HelpMessages INSTANCE = new HelpMessages();

    private HelpMessages() {
        super(BUNDLE_NAME, HelpMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... args) {
        return INSTANCE.formatImpl(key, args);
    }

    /**
     * Every key of the bundle; none when the bundle is missing.
     */
    public static Enumeration<String> getKeys() {
        ResourceBundle bundle = INSTANCE.getResourceBundle();
        // A missing bundle gives an empty enumeration instead of an exception.
        return bundle != null ? bundle.getKeys() : Collections.emptyEnumeration();
    }

    /**
     * The text of {@code key} in another help bundle, {@code bundleName}, loaded through this
     * class's loader; "!key!" when the bundle or key is missing.
     */
    public static String getString(String key, String bundleName) {
        try {
            // The bundle is looked up on every call with the default locale. A missing bundle or
            // key gives the marked key, e.g. "!SET!", instead of an exception.
            return ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), HelpMessages.class.getClassLoader()).getString(key);
        } catch (java.util.MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
