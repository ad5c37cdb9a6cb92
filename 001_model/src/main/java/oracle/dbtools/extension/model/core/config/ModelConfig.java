/*
 * Stores the model command's debug and verbose switches as Boolean properties on the script runner
 * context and gives static access to that context. The context is cached in a static field and
 * refreshed on each lookup. When no context is current, the last known one is kept. The two
 * getters read what setDebugVerboseProperties writes and report false when a value is absent.
 */
package oracle.dbtools.extension.model.core.config;

import oracle.dbtools.extension.model.handler.ModelOptions;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ModelConfig {

    public static final String DEBUG_PROPERTY = "model.debug";
    public static final String VERBOSE_PROPERTY = "model.verbose";

    /**
     * Initialised once at class load and overwritten whenever resolveContext finds a non-null
     * current context.
     */
    private static ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();

    private static ScriptRunnerContext resolveContext() {
        ScriptRunnerContext current = ScriptRunnerContext.getCurrentContext();
        if (current != null) {
            ctx = current;
        }
        return ctx;
    }

    public static ScriptRunnerContext getCurrentContext() {
        return resolveContext();
    }

    public static boolean isDebugEnabled() {
        ScriptRunnerContext current = resolveContext();
        if (current == null)
            return false;
        Object v = current.getProperty(DEBUG_PROPERTY);
        // Only a Boolean true counts; a string such as "true" or any other type is treated as
        // disabled.
        return v instanceof Boolean && (Boolean) v;
    }

    public static boolean isVerboseEnabled() {
        ScriptRunnerContext current = resolveContext();
        if (current == null)
            return false;
        Object v = current.getProperty(VERBOSE_PROPERTY);
        return v instanceof Boolean && (Boolean) v;
    }

    public static void setDebugVerboseProperties(final ParsedCommand command) {
        boolean debug = false;
        boolean verbose = false;

        // Any exception from the flag lookup leaves that flag false instead of failing the
        // command.
        try {
            debug = command.isFlagSet(ModelOptions.Options.DEBUG);
        } catch (Exception e) {
            // treated as not set
        }
        try {
            verbose = command.isFlagSet(ModelOptions.Options.VERBOSE);
        } catch (Exception e) {
            // treated as not set
        }

        var current = resolveContext();
        // Both properties are written on every call, so a command given without the flags resets
        // values left true by an earlier command.
        if (current != null) {
            current.putProperty(ModelConfig.VERBOSE_PROPERTY, verbose);
            current.putProperty(ModelConfig.DEBUG_PROPERTY, debug);
        }
    }
}
