/*
 * Marks a command as refused under restriction. It formats a message with the command's original
 * text, stores a flag and the message as context properties, and writes the message out.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;

final class SettingsRestrictionSupport {

    private SettingsRestrictionSupport() {
    }

    static void reportRestricted(ScriptRunnerContext ctx, ISQLCommand cmd) {
        String msg = ScriptRunnerDbArb.format("RESTRICTED_COMMAND", cmd.getSQLOrig());
        ctx.putProperty("script.runner.restricted", Boolean.TRUE);
        ctx.putProperty("script.runner.restricted.message", msg);
        ctx.writeln(msg);
    }
}
