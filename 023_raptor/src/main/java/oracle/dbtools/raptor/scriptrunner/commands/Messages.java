/*
 * Gives the script runner commands their localized text: one instance, built when the class loads,
 * loads the named bundle through this class's own loader, and the static methods hand keys and
 * format arguments to the lookups of the base class.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages shared by the script runner commands of this extension.
 */
public class Messages extends MessagesBase {

    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.scriptrunner.commands.Messages";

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

    public static String format(String key, Object... args) {
        return INSTANCE.formatImpl(key, args);
    }
}
