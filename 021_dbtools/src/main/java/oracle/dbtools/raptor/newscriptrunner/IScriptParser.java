package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;

/**
 * Splits a script into statements.
 */
public interface IScriptParser {

    /** The next statement, or null at the end of the script. */
    ISQLCommand next() throws IOException;

    void setScriptRunnerContext(ScriptRunnerContext ctx);
}
