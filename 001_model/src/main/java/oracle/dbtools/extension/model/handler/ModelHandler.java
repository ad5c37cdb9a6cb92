/*
 * Runs each model subcommand by building a fresh command object and calling its run method with
 * the connection, context, command and parsed command it was given. No state is kept between
 * calls, and exceptions from run are not caught here, so they reach the catch in
 * ModelCommand.handleEvent, which prints them as one error line.
 */
package oracle.dbtools.extension.model.handler;

import java.sql.Connection;

import oracle.dbtools.extension.model.commands.config.ConfigCommand;
import oracle.dbtools.extension.model.commands.config.subcommand.ConfigChatModelCommand;
import oracle.dbtools.extension.model.commands.config.subcommand.ConfigEmbeddingModelCommand;
import oracle.dbtools.extension.model.commands.delete.DeleteCommand;
import oracle.dbtools.extension.model.commands.ingest.IngestCommand;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ModelHandler {
    /**
     * The local type ConfigCommand refers to the imported class, not to this static method of the
     * same name.
     */
    public static void ConfigCommand(java.sql.Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand ps) {
        ConfigCommand configCommand = new ConfigCommand();
        configCommand.run(conn, ctx, cmd, ps);
    }

    public static void IngestCommand(java.sql.Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand ps) {
        IngestCommand ingestCommand = new IngestCommand();
        ingestCommand.run(conn, ctx, cmd, ps);
    }

    /**
     * Connection here is the imported java.sql.Connection, the same type the other methods spell
     * out in full.
     */
    public static void ConfigChatModelCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        ConfigChatModelCommand configModelCommand = new ConfigChatModelCommand();
        configModelCommand.run(conn, ctx, cmd, parsedCommand);
    }

    public static void ConfigEmbeddingModelCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        ConfigEmbeddingModelCommand configModelCommand = new ConfigEmbeddingModelCommand();
        configModelCommand.run(conn, ctx, cmd, parsedCommand);
    }

    public static void DeleteCommand(java.sql.Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand ps) {
        DeleteCommand deleteCommand = new DeleteCommand();
        deleteCommand.run(conn, ctx, cmd, ps);
    }
}
