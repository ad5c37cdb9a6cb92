/*
 * Routes a parsed model command to the matching ModelHandler method by comparing its type id with
 * the ModelCommands constants, and turns any failure into a single printed error line. The command
 * grammar comes from ModelType and the description text from ModelCommandMessages.
 */
package oracle.dbtools.extension.model.handler;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class ModelCommand extends ParsedCommandListener {

    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand ps) {
        // The id is compared by identity with enum constants; a bare MODEL id, or any id not
        // listed below, falls through to the final false.
        Id command = ps.getType().getId();

        try {
            if (command == ModelCommands.CHAT_MODEL) {
                ModelHandler.ConfigChatModelCommand(conn, ctx, cmd, ps);
                return true;
            }else if(command == ModelCommands.EMBEDDING_MODEL){
                ModelHandler.ConfigEmbeddingModelCommand(conn, ctx, cmd, ps);
                return true;
            }else if (command == ModelCommands.CONFIG) {
                ModelHandler.ConfigCommand(conn, ctx, cmd, ps);
                return true;
            }else if (command == ModelCommands.INGEST) {
                ModelHandler.IngestCommand(conn, ctx, cmd, ps);
                return true;
            }else if (command == ModelCommands.DELETE) {
                ModelHandler.DeleteCommand(conn, ctx, cmd, ps);
                return true;
            }
        }catch(Throwable t){
            // Throwable is caught, so Errors as well as exceptions end up as one "ERROR:" line and
            // a true result instead of propagating.
            String message = t.getMessage();
            // A null or blank message falls back to the class name; for example, a
            // NullPointerException without a message prints "ERROR: NullPointerException".
            if(message == null || message.isBlank()){
                message = t.getClass().getSimpleName();
            }
            ctx.writeln("ERROR: " + message);
            return true;
        }

        return false;
    }

    @Override protected Type createType() { return ModelType.getCommandType(); }

    @Override
    public String getDescription() { return ModelCommandMessages.getString(ModelCommandMessages.MODEL_CMD_DESC); }
}
