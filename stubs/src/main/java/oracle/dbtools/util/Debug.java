// Stand-in for the maker's debug trace helper (oracle.dbtools.util.Debug).
package oracle.dbtools.util;

import java.util.logging.Level;

/** Debug traces, logged at the FINE level under the name {@code oracle.dbtools.debug}. */
public final class Debug {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("oracle.dbtools.debug");

    private Debug() {
    }

    public static boolean isDebug() {
        return LOG.isLoggable(Level.FINE);
    }

    public static void debug(String msg) {
        LOG.fine(msg);
    }
}
