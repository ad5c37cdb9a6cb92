package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetHandlePauseProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * PAUSE in a terminal: shows the text and waits for Enter.
 */
public class StandAloneHandlePauseProvider implements IGetHandlePauseProvider {

    @Override
    public boolean handlePause(ScriptRunnerContext ctx, String text) {
        // A null text prompts with an empty string. Only a null from readLine gives false; any
        // line, even an empty one, gives true and the script goes on.
        return ConsoleInput.readLine(ctx, text == null ? "" : text, false) != null;
    }
}
