// Stand-in for the maker's static logging facade (oracle.dbtools.util.Logger).
package oracle.dbtools.util;

import java.util.logging.Level;

/**
 * Static logging helpers: each message goes to the java.util.logging logger named after the
 * class given.
 */
public final class Logger {
    private Logger() {
    }

    /** The java.util.logging logger of the name. */
    public static java.util.logging.Logger getLogger(String name) {
        return java.util.logging.Logger.getLogger(name);
    }

    public static void log(Class<?> c, Level level, String msg, Throwable t) {
        java.util.logging.Logger l = java.util.logging.Logger.getLogger(c == null ? "" : c.getName());
        if (l.isLoggable(level)) {
            if (t != null) {
                l.log(level, msg, t);
            } else {
                l.log(level, msg);
            }
        }
    }

    private static String text(Throwable t) {
        return t == null ? null : (t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString());
    }

    public static void severe(Class<?> c, String msg) {
        log(c, Level.SEVERE, msg, null);
    }

    public static void severe(Class<?> c, String msg, Throwable t) {
        log(c, Level.SEVERE, msg, t);
    }

    public static void severe(Class<?> c, Throwable t) {
        log(c, Level.SEVERE, text(t), t);
    }

    public static void warn(Class<?> c, String msg) {
        log(c, Level.WARNING, msg, null);
    }

    public static void warn(Class<?> c, String msg, Throwable t) {
        log(c, Level.WARNING, msg, t);
    }

    public static void warn(Class<?> c, Throwable t) {
        log(c, Level.WARNING, text(t), t);
    }

    public static void info(Class<?> c, String msg) {
        log(c, Level.INFO, msg, null);
    }

    public static void info(Class<?> c, String msg, Throwable t) {
        log(c, Level.INFO, msg, t);
    }

    public static void info(Class<?> c, Throwable t) {
        log(c, Level.INFO, text(t), t);
    }

    public static void fine(Class<?> c, String msg) {
        log(c, Level.FINE, msg, null);
    }

    public static void fine(Class<?> c, String msg, Throwable t) {
        log(c, Level.FINE, msg, t);
    }

    public static void fine(Class<?> c, Throwable t) {
        log(c, Level.FINE, text(t), t);
    }

    public static void finer(Class<?> c, String msg) {
        log(c, Level.FINER, msg, null);
    }

    public static void finer(Class<?> c, String msg, Throwable t) {
        log(c, Level.FINER, msg, t);
    }

    public static void finest(Class<?> c, String msg) {
        log(c, Level.FINEST, msg, null);
    }

    public static void finest(Class<?> c, String msg, Throwable t) {
        log(c, Level.FINEST, msg, t);
    }

    public static void finest(Class<?> c, Throwable t) {
        log(c, Level.FINEST, text(t), t);
    }

    /** Records an exception that is deliberately ignored (at the finest level). */
    public static void ignore(Class<?> c, Throwable t) {
        log(c, Level.FINEST, "ignored: " + text(t), t);
    }
}
