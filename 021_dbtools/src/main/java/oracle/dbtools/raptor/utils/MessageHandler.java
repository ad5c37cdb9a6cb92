package oracle.dbtools.raptor.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Tells the user about a problem. A graphical host would show a dialog; the shell writes the
 * message to the current script context (and the log).
 */
public final class MessageHandler {
    private static final Logger LOGGER = Logger.getLogger(MessageHandler.class.getName());

    private MessageHandler() {
    }

    /**
     * @param parent  the window a dialog would belong to (unused in the shell)
     * @param message the message
     * @param title   the dialog title (logged only)
     * @param helpId  the help topic (logged only)
     */
    public static void error(Object parent, String message, String title, String helpId) {
        show(Level.SEVERE, message, title, helpId);
    }

    public static void warning(Object parent, String message, String title, String helpId) {
        show(Level.WARNING, message, title, helpId);
    }

    public static void info(Object parent, String message, String title, String helpId) {
        show(Level.INFO, message, title, helpId);
    }

    private static void show(Level level, String message, String title, String helpId) {
        // Title and help id go only to the log. A null message is logged as "null" but is not
        // written to the context.
        LOGGER.log(level, (title != null ? title + ": " : "") + message //$NON-NLS-1$ //$NON-NLS-2$
                + (helpId != null ? " [" + helpId + "]" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
        // Without a current context, the message is only logged.
        if (ctx != null && message != null) {
            // A newline is added when missing so that later output starts on its own line.
            ctx.write(message.endsWith("\n") ? message : message + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
