/*
 * Looks up user-facing text for the modeler commands by key in a resource bundle. When the key is
 * missing it returns the key wrapped in exclamation marks instead of throwing.
 */
package oracle.dbtools.raptor.scriptrunner.commands.modeler;

import java.sql.Connection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.NLSMessages;

public class Messages extends NLSMessages {
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.scriptrunner.commands.modeler.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
        .getBundle(BUNDLE_NAME);

    private Messages() {}

    /**
     * With a current script context, the lookup goes through the overload below, which uses the
     * default locale. Otherwise the bundle loaded at class initialisation is used. A missing key X
     * gives !X!.
     */
    public static String getString(String key) {
        try {
            if (ScriptRunnerContext.getCurrentContext() != null) {
                Connection conn =
                    ScriptRunnerContext.getCurrentContext().getCurrentConnection();
                return getString(BUNDLE_NAME, key, conn);
            }
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * Fetches the named bundle for Locale.getDefault() on each call.
     */
    protected static String getString(String bundlename, String key,
                                      Connection conn) {
        Locale locale = Locale.getDefault();
        try {
            return ResourceBundle.getBundle(bundlename, locale).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
