package oracle.dbtools.raptor.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central place for exceptions nobody else reports: they are logged.
 */
public final class ExceptionHandler {
    private static final Logger LOGGER = Logger.getLogger(ExceptionHandler.class.getName());

    private ExceptionHandler() {
    }

    public static void handleException(Throwable t) {
        handleException(t, null, false, false);
    }

    public static void handleException(Throwable t, String connectionName) {
        handleException(t, connectionName, false, false);
    }

    /**
     * @param t              the exception
     * @param connectionName the connection it happened on, or null
     * @param quiet          true when the caller reports the error itself: logged at FINE only
     * @param showDetails    true to log the stack trace even when quiet
     */
    public static void handleException(Throwable t, String connectionName, boolean quiet, boolean showDetails) {
        if (t == null) {
            return;
        }
        // If the exception has no message, "null" follows the connection name.
        String msg = connectionName != null ? connectionName + ": " + t.getMessage() : t.getMessage(); //$NON-NLS-1$
        if (quiet) {
            // Quiet errors keep the stack trace only when showDetails is set.
            LOGGER.log(Level.FINE, msg, showDetails ? t : null);
        } else {
            // Non-quiet errors always log the stack trace at WARNING; showDetails has no effect
            // here.
            LOGGER.log(Level.WARNING, msg, t);
        }
    }
}
