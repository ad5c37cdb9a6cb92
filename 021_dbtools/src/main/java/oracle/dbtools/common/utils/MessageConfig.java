/*
 * Records whether a parsed command carried its debug and verbose flags, storing them as Boolean
 * properties of the script context, and reads them back so MessageUtils can decide whether to
 * print. Callers may use the default property names or their own, as long as the same names are
 * used for setup and for lookup.
 */
package oracle.dbtools.common.utils;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class MessageConfig {

    public static final String DEFAULT_DEBUG_PROPERTY = "message.debug";
    public static final String DEFAULT_VERBOSE_PROPERTY = "message.verbose";

    public static void setupDebugVerbose(
            ParsedCommand command,
            ScriptRunnerContext ctx,
            Id debugSymbol,
            Id verboseSymbol
    ) {
        setupDebugVerbose(
                command,
                ctx,
                debugSymbol,
                verboseSymbol,
                DEFAULT_DEBUG_PROPERTY,
                DEFAULT_VERBOSE_PROPERTY
        );
    }

    public static void setupDebugVerbose(
            ParsedCommand command,
            ScriptRunnerContext ctx,
            Id debugSymbol,
            Id verboseSymbol,
            String debugProperty,
            String verboseProperty
    ) {
        boolean debug = false;
        boolean verbose = false;

        // A flag lookup that throws counts as not set, so a command lacking the symbol still
        // stores false.
        try {
            debug = command.isFlagSet(debugSymbol);
        } catch (Exception ignored) {
            // keep default value = false
        }

        try {
            verbose = command.isFlagSet(verboseSymbol);
        } catch (Exception ignored) {
            // keep default value = false
        }

        // With no context nothing is stored, and later lookups against a null context also give
        // false.
        if (ctx != null) {
            ctx.putProperty(debugProperty, debug);
            ctx.putProperty(verboseProperty, verbose);
        }
    }

    public static boolean isDebug(ScriptRunnerContext ctx) {
        return isFlagSet(ctx, DEFAULT_DEBUG_PROPERTY);
    }

    public static boolean isDebug(ScriptRunnerContext ctx, String debugProperty) {
        return isFlagSet(ctx, debugProperty);
    }

    public static boolean isVerbose(ScriptRunnerContext ctx) {
        return isFlagSet(ctx, DEFAULT_VERBOSE_PROPERTY);
    }

    public static boolean isVerbose(ScriptRunnerContext ctx, String verboseProperty) {
        return isFlagSet(ctx, verboseProperty);
    }

    /**
     * A missing property unboxes null and a non-Boolean value fails the cast; both exceptions,
     * like a null ctx, end in false.
     */
    private static boolean isFlagSet(ScriptRunnerContext ctx, String property) {
        try {
            return (Boolean) ctx.getProperty(property);
        } catch (Exception ignored) {
            return false;
        }
    }
}
