/*
 * Gives static access to the command help bundle. A single private instance, made at class load
 * with this class's loader, serves every lookup and format call.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Help text of the commands (one entry per command name or topic).
 */
public class CommandsHelp extends MessagesBase {

    /**
     * The base name matches this class's fully qualified name, so the bundle resolves to this same
     * package path.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.commands.CommandsHelp";

    private static final CommandsHelp INSTANCE = new CommandsHelp();

    private CommandsHelp() {
        super(BUNDLE_NAME, CommandsHelp.class.getClassLoader());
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
