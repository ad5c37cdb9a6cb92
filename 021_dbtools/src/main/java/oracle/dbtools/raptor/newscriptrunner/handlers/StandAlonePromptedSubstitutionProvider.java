package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetPromptedFieldProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Asks in a terminal for the value of an undefined substitution variable ("Enter value for x: ").
 */
public class StandAlonePromptedSubstitutionProvider implements IGetPromptedFieldProvider {

    @Override
    public String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hide) {
        String p = prompt == null ? "" : prompt;
        // A space is added unless the prompt is empty or already ends in a blank or a colon. For
        // example, "x" becomes "x ", while "x:" and "x " are kept.
        if (!p.isEmpty() && !p.endsWith(" ") && !p.endsWith(":")) {
            p = p + " ";
        }
        String ret = ConsoleInput.readLine(ctx, p, hide);
        // A cancelled read gives an empty value, never null.
        return ret == null ? "" : ret;
    }
}
