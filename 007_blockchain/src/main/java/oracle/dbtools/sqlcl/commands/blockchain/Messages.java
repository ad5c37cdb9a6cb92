/*
 * Looks up localized message text for the blockchain commands, and falls back to a plain resource
 * bundle when no script context is active.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import java.sql.Connection;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.NLSMessages;

public class Messages extends NLSMessages {
    private static final String BUNDLE_NAME = "oracle.dbtools.sqlcl.commands.blockchain.Messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() { }

    public static String getString(String key) {
        try {
            // With a current context, the lookup goes through NLSMessages using that context's
            // connection. A missing key on either path yields "!KEY!", for example "!FOO!" for key
            // FOO.
            if (ScriptRunnerContext.getCurrentContext() != null) {
                Connection conn = ScriptRunnerContext.getCurrentContext().getCurrentConnection();
                return getString(BUNDLE_NAME, key, conn);
            } else {
                return RESOURCE_BUNDLE.getString(key);
            }
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
