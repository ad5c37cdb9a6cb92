package oracle.dbtools.raptor.newscriptrunner;

import oracle.dbtools.util.Pair;

/**
 * Asks the user for a new password (expired password, PASSWORD command).
 */
public interface IGetPromptedPasswordFieldsProvider {

    /**
     * @param ctx      the context
     * @param key      identifies the request (user name with a marker)
     * @param username the user whose password changes
     * @return the new password (first) and its confirmation (second), or null when cancelled
     */
    Pair<String, String> passwordGetPassword(ScriptRunnerContext ctx, String key, String username);
}
