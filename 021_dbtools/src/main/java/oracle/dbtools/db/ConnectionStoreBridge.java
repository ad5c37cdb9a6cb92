package oracle.dbtools.db;

import java.util.Map;
import java.util.WeakHashMap;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

/**
 * Joins a script context to the connection registry ({@link ConnectionResolver}) and to the
 * store of saved connections ({@link ConnectionSaveHandler}).
 */
public final class ConnectionStoreBridge {
    /**
     * Weak keys let the bridge of a finished context be collected. The map is not synchronized
     * itself, so every access goes through the synchronized block below.
     */
    private static final Map<ScriptRunnerContext, ConnectionStoreBridge> BRIDGES = new WeakHashMap<>();
    private static final ConnectionStoreBridge NO_CONTEXT = new ConnectionStoreBridge();

    private ConnectionStoreBridge() {
    }

    /** The bridge for {@code ctx} (one per context). */
    public static ConnectionStoreBridge getBridge(ScriptRunnerContext ctx) {
        if (ctx == null) {
            // Every caller without a context shares this one bridge, and it is never stored in the
            // map.
            return NO_CONTEXT;
        }
        synchronized (BRIDGES) {
            return BRIDGES.computeIfAbsent(ctx, c -> new ConnectionStoreBridge());
        }
    }

    /** Registers the connection under the details' name (or URL). */
    public void addConnection(ConnectionDetails details) {
        ConnectionResolver.register(details);
    }

    /** Forgets a registered name. */
    public void removeConnection(String name) {
        ConnectionResolver.unregister(name);
    }

    /** A handler that checks and saves the {@code -save} options of one connect. */
    public ConnectionSaveHandler createSaveHandler(ScriptRunnerContext ctx, PropertyValues values,
            ConnectorType connectorType) {
        return new ConnectionSaveHandler(ctx, values, connectorType);
    }
}
