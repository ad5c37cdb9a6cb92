// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the engine's logger.
package oracle.dbtools.crest.util.logging;

import java.util.logging.Level;

/**
 * Logs the engine's errors through java.util.logging.
 */
public class Logger {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("oracle.dbtools.crest");

    private Logger() {
    }

    public static void error(Throwable t) {
        LOG.log(Level.SEVERE, t.getMessage(), t);
    }
}
