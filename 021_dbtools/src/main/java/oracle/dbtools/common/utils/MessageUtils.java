/*
 * Writes prefixed, colored status lines to the script context, or to standard output when no
 * context is given. Success, error and warning lines always print. Verbose, debug and stack-trace
 * output first ask MessageConfig whether the flag under the given property name is set, and the
 * shorter forms pass the default names.
 */
package oracle.dbtools.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class MessageUtils {
    private MessageUtils() {}

    public static void success(ScriptRunnerContext ctx, String message) {
        write(ctx, ConsoleColors.GREEN, "SUCCESS: " + message);
    }

    public static void error(ScriptRunnerContext ctx, String message) {
        write(ctx, ConsoleColors.RED, "ERROR: " + message);
    }

    public static void verbose(ScriptRunnerContext ctx, String message) {
        verbose(ctx, message, MessageConfig.DEFAULT_VERBOSE_PROPERTY);
    }

    public static void verbose(ScriptRunnerContext ctx, String message, String verboseProperty) {
        if (MessageConfig.isVerbose(ctx, verboseProperty)) {
            write(ctx, ConsoleColors.WHITE, "INFO: " + message);
        }
    }

    public static void debug(ScriptRunnerContext ctx, String message) {
        debug(ctx, message, MessageConfig.DEFAULT_DEBUG_PROPERTY);
    }

    public static void debug(ScriptRunnerContext ctx, String message, String debugProperty) {
        if (MessageConfig.isDebug(ctx, debugProperty)) {
            write(ctx, ConsoleColors.BLUE, "DEBUG: " + message);
        }
    }

    public static void debugException(ScriptRunnerContext ctx, Throwable e) {
        debugException(ctx, e, MessageConfig.DEFAULT_DEBUG_PROPERTY);
    }

    /**
     * The whole stack trace, causes included, is rendered into one string and written as a single
     * blue block with no prefix.
     */
    public static void debugException(ScriptRunnerContext ctx, Throwable e, String debugProperty) {
        if (!MessageConfig.isDebug(ctx, debugProperty)) {
            return;
        }

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        write(ctx, ConsoleColors.BLUE, sw.toString());
    }

    public static void warn(ScriptRunnerContext ctx, String message) {
        write(ctx, ConsoleColors.YELLOW, "WARN: " + message);
    }

    private static void write(
            ScriptRunnerContext ctx,
            ConsoleColors color,
            String message
    ) {
        // Example: error(ctx, "x") writes the red code, then "ERROR: x", then the reset code, so
        // the output that follows returns to default colors.
        String coloredMessage = color.code + message + ConsoleColors.RESET.code;

        if (ctx != null) {
            ctx.writeln(coloredMessage);
        } else {
            System.out.println(coloredMessage);
        }
    }
}
