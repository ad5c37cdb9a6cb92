/*
 * Static shorthands that pass each message or throwable straight to the matching MessageUtils
 * method, which uses the default debug and verbose property names. Success, error and warning
 * lines always print, while verbose, debug and exception output print only when the matching flag
 * is set in the context.
 */
package oracle.dbtools.common.utils;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class GeneralMessages {
    private GeneralMessages() {}


    public static void successMessage(ScriptRunnerContext ctx, String message) {
        MessageUtils.success(ctx, message);
    }

    public static void errorMessage(ScriptRunnerContext ctx, String message) {
        MessageUtils.error(ctx, message);
    }

    public static void warnMessage(ScriptRunnerContext ctx, String message) {
        MessageUtils.warn(ctx, message);
    }

    public static void verboseMessage(ScriptRunnerContext ctx, String message) {
        MessageUtils.verbose(ctx, message);
    }

    public static void debugMessage(ScriptRunnerContext ctx, String message) {
        MessageUtils.debug(ctx, message);
    }

    public static void debugException(ScriptRunnerContext ctx, Throwable e) {
        MessageUtils.debugException(ctx, e);
    }
}
