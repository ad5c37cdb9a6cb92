/*
 * Defines the one run method each project subcommand implements, receiving the connection, runner
 * context, raw command and parsed options.
 */
package oracle.dbtools.extension.project.commands.Interfaces;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public interface CommandInterface {
  void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand command);
}
