/*
 * Declares a single callback that gets a JDBC connection, the script runner context, and both the
 * raw and parsed forms of a command.
 */
package oracle.dbtools.extension.model.interfaces;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public interface ModelCommandInterface {
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand pcmd);
}
