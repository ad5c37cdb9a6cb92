package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetHandlePauseProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET PAUSE ON in a terminal: before each page shows the pause text and waits for Enter.
 */
public class StandAloneHandleSetPauseProvider implements IGetHandlePauseProvider {

    @Override
    public boolean handlePause(ScriptRunnerContext ctx, String text) {
        // A null text prompts with an empty string. The line read is never looked at.
        String line = ConsoleInput.readLine(ctx, text == null ? "" : text, false);
        // Only a null from readLine stops the paging; any answer, including just Enter, goes on to
        // the next page.
        return line != null;
    }
}
