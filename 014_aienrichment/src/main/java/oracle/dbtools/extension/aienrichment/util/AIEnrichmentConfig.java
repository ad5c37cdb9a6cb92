/*
 * Stores a command's debug and verbose switches as properties in the ScriptRunnerContext and sends
 * output through that context. setupDebugVerbose must run for a command before the gated helpers
 * are used. If the properties were never set, or the context is null, both flags read as false and
 * the gated messages print nothing. Debug output also turns on verbose output. writeMessage and
 * writeText print whenever a context is present, whatever the flags say.
 */
package oracle.dbtools.extension.aienrichment.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;
import oracle.dbtools.extension.aienrichment.command.EnrichOptionsEnum;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Utility class to manage properties for AI Enrichment extension.
 */
public final class AIEnrichmentConfig {
    private static final String DEBUG_PROPERTY = "aienrichment.debug";
    private static final String VERBOSE_PROPERTY = "aienrichment.verbose";

    private AIEnrichmentConfig() {
    }

    /**
     * Reads the debug and verbose flags from the command and stores them in the context.
     * 
     * @param ctx command execution context
     * @param cmd parsed command containing flags
     */
    public static void setupDebugVerbose(ScriptRunnerContext ctx, ParsedCommand cmd) {
        boolean debug = false;
        boolean verbose = false;

        // A failure while checking a flag leaves that flag false instead of stopping the command.
        // Each flag is checked in its own try, so one failure does not lose the other flag.
        try {
            debug = cmd.isFlagSet(EnrichOptionsEnum.DEBUG);
        } catch (Exception e) {
        }

        try {
            verbose = cmd.isFlagSet(EnrichOptionsEnum.VERBOSE);
        } catch (Exception e) {
        }

        // Both properties are written even when false, so a value left on this context by an
        // earlier command is overwritten.
        if (null != ctx) {
            ctx.putProperty(DEBUG_PROPERTY, debug);
            ctx.putProperty(VERBOSE_PROPERTY, verbose);
        }
    }

    public static boolean isDebug(ScriptRunnerContext ctx) {
        return getBoolean(ctx, DEBUG_PROPERTY);
    }

    public static boolean isVerbose(ScriptRunnerContext ctx) {
        return getBoolean(ctx, VERBOSE_PROPERTY);
    }

    /**
     * Outputs a verbose message when VERBOSE or DEBUG is enabled.
     * 
     * @param ctx command execution context
     * @param key base key of message
     * @param args format arguments
     */
    public static void verboseMessage(ScriptRunnerContext ctx, String key, Object... args) {
        if (isVerbose(ctx) || isDebug(ctx)) {
            writeMessage(ctx, key, args);
        }
    }

    public static void debugMessage(ScriptRunnerContext ctx, String key, Object... args) {
        if (!isDebug(ctx)) {
            return;
        }

        writeMessage(ctx, key, args);
    }

    public static void debugException(ScriptRunnerContext ctx, Throwable t) {
        // Prints the whole stack trace, including causes, as one block of text.
        if (!isDebug(ctx) || (null == t)) {
            return;
        }

        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        writeText(ctx, sw.toString());
    }

    private static boolean getBoolean(ScriptRunnerContext ctx, String key) {
        if (null == ctx) {
            return false;
        }

        try {
            Object value = ctx.getProperty(key);
            // Only a stored Boolean TRUE counts; a string "true" or any other value reads as
            // false.
            return Boolean.TRUE.equals(value);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void writeMessage(ScriptRunnerContext ctx, String key, Object... args) {
        if (null == ctx) {
            return;
        }
        // With no arguments the message is looked up as is and never passed through formatting.
        if ((null == args) || (0 == (args.length))) {
            writeText(ctx, AIEnrichmentExtensionMessages.getString(key));
        } else {
            writeText(ctx, AIEnrichmentExtensionMessages.format(key, args));
        }
    }

    public static void writeText(ScriptRunnerContext ctx, String message) {
        if (null == ctx) {
            return;
        }
        ctx.writeln(message);
        // Flushing after each line makes the output appear at once; an IOException from the flush
        // is ignored.
        flush(ctx);
    }

    private static void flush(ScriptRunnerContext ctx) {
        try {
            ctx.getOutputStream().getMainStream().flush();
        } catch (IOException ignored) {
        }
    }
}
