package oracle.dbtools.raptor.newscriptrunner;

/**
 * Asks the user for the missing parts of a connection (user name, password, connect identifier).
 */
public interface IGetPromptedConnectFieldsProvider {

    /**
     * @param ctx   the context
     * @param cd    what is known so far
     * @param retry true when an earlier attempt failed, so every field is asked again
     * @return the completed details, or null when the user gave up
     */
    ConnectionDetails get3Fields(ScriptRunnerContext ctx, ConnectionDetails cd, boolean retry);
}
