/*
 * Lists saved connections by walking the directories of the shared connection store in the order
 * the store returns them. Each definition is loaded, kept only if every filter accepts it, and
 * turned into a listing entry through ConnectionDetailsFactory.
 */
package oracle.dbtools.extension.mcp.utils;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionStorage;

/**
 * Reads the saved named connections of the shell's connection store.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    /** The saved connections every filter accepts, in the store's (name) order. */
    public static List<ConnectionDetailsFactory.ConnectionDetails> listConnections(boolean showDetails,
            ConnectionFilter... filters) {
        ConnectionStorage storage = ConnectionStorage.instance();
        List<ConnectionDetailsFactory.ConnectionDetails> result = new ArrayList<>();
        for (String directory : storage.listConnectionDirectories()) {
            ConnectionDefinition definition = storage.loadConnection(directory);
            // A directory whose definition loads as null is skipped, so it does not stop the rest
            // of the listing.
            if (definition != null && accepted(definition, filters)) {
                result.add(ConnectionDetailsFactory.create(definition, showDetails));
            }
        }
        return result;
    }

    private static boolean accepted(ConnectionDefinition definition, ConnectionFilter... filters) {
        for (ConnectionFilter filter : filters) {
            // Null filters are ignored, and with no filters every definition passes. The first
            // filter that rejects a definition ends the check.
            if (filter != null && !filter.accept(definition)) {
                return false;
            }
        }
        return true;
    }
}
