/*
 * Routes parsed MLE commands to MLEEngine: createType supplies the grammar from MLEGrammar, and
 * handleEvent builds a fresh engine for each command and calls its create or alter path according
 * to the parsed type's id.
 */
package oracle.dbtools.extension.mle.command;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class MLECommand extends ParsedCommandListener
{
  protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand)
  {
    Id command = parsedCommand.getType().getId();

    // Ids are compared by reference, so the parsed type must carry the very MLESymbols instance
    // used in the grammar.
    if (command == MLESymbols.CREATE_MODULE) {
      new MLEEngine(ctx, conn, parsedCommand).executeCreateCommand();
      return true;
    }

    if (command == MLESymbols.ALTER_MODULE) {
      new MLEEngine(ctx, conn, parsedCommand).executeAlterCommand();
      return true;
    }

    // Any other id yields false, reporting the command as not handled here.
    return false;
  }

  protected Type createType()
  {
    return MLEGrammar.commandType();
  }

  @Override
  public String getDescription() {
    return MLEMessages.getString("EXTENSION_DESC");
  }

}
