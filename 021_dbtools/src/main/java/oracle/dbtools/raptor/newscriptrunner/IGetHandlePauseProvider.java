package oracle.dbtools.raptor.newscriptrunner;

/**
 * Waits for the user (PAUSE, SET PAUSE ON between pages).
 */
public interface IGetHandlePauseProvider {

    /**
     * Shows the text and waits for Enter.
     *
     * @return false when the user cancelled (end of input)
     */
    boolean handlePause(ScriptRunnerContext ctx, String text);
}
