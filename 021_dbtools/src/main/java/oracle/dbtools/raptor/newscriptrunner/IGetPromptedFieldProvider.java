package oracle.dbtools.raptor.newscriptrunner;

/**
 * Asks the user for one value (ACCEPT, substitution variables, ARGUMENT ... PROMPT).
 */
public interface IGetPromptedFieldProvider {

    /**
     * @param ctx    the context
     * @param prompt the text shown
     * @param hide   true to not echo what is typed
     * @return the value typed, or null when there is no input
     */
    String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hide);
}
