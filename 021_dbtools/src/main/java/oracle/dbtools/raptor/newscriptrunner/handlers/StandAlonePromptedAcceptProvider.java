package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetPromptedFieldProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * ACCEPT in a terminal: shows the prompt and reads a line.
 */
public class StandAlonePromptedAcceptProvider implements IGetPromptedFieldProvider {

    @Override
    public String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hide) {
        // The prompt and the hide flag go to ConsoleInput unchanged. A null prompt is not replaced
        // here, unlike in the pause providers.
        return ConsoleInput.readLine(ctx, prompt, hide);
    }
}
