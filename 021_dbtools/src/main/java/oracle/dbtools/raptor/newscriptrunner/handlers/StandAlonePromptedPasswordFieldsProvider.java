/*
 * Asks twice for a new password with hidden input and returns both answers as a pair only when the
 * first is non-empty and the second equals it. An empty or ended first answer gives null silently.
 * An ended or differing second answer gives null and writes "Password unchanged" when a context
 * exists.
 */
package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetPromptedPasswordFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Pair;

/**
 * Asks in a terminal for a new password twice (expired password).
 */
public class StandAlonePromptedPasswordFieldsProvider implements IGetPromptedPasswordFieldsProvider {

    @Override
    public Pair<String, String> passwordGetPassword(ScriptRunnerContext ctx, String key, String username) {
        String first = ConsoleInput.readLine(ctx, "New password: ", true);
        if (first == null || first.isEmpty()) {
            return null;
        }
        String second = ConsoleInput.readLine(ctx, "Retype new password: ", true);
        if (second == null || !second.equals(first)) {
            if (ctx != null) {
                ctx.write("Password unchanged\n");
            }
            return null;
        }
        return new Pair<String, String>(first, second);
    }
}
