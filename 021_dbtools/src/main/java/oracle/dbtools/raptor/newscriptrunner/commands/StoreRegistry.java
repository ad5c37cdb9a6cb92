package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowSqlprompt;

/**
 * The settings STORE SET writes out (besides those of the settings namespaces).
 */
public final class StoreRegistry {

    private static final List<IStoreCommand> commands = new ArrayList<>();

    static {
        register(new ShowSqlprompt());
    }

    private StoreRegistry() {
    }

    /**
     * Adds a store command once per class.
     */
    public static synchronized void register(IStoreCommand command) {
        for (IStoreCommand existing : commands) {
            // Duplicates are judged by exact class, so registering a second instance of the same
            // class does nothing.
            if (existing.getClass() == command.getClass()) {
                return;
            }
        }
        commands.add(command);
    }

    public static synchronized Iterator<IStoreCommand> iterator() {
        // Callers get a copy, so they iterate without the lock while others register.
        return new ArrayList<>(commands).iterator();
    }

    /**
     * The SET command for a setting and value, e.g. "set sqlprompt "SQL> "".
     */
    public static String getCommand(String setting, String value) {
        return "set " + setting + " " + value;
    }
}
