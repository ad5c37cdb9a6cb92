/*
 * Adds the Advanced Queuing command to SQLcl, and module-info registers it as an SQLCLService
 * provider. createType supplies the command grammar from AQOptions. The framework parses each
 * input line against it and calls handleEvent with the result. handleEvent packs the connection,
 * script context and parsed command into one AQModel and hands it to the AQProcessor method picked
 * by the parsed Id. It then prints a success line, or, if any step threw, only the exception's
 * message. beginScript and endScript only log.
 */
package oracle.dbtools.sqlcl.commands.aq;

import java.sql.Connection;
import java.util.logging.Logger;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.Messages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 *         Main class for Advanced Queuing integration.
 *         The handleEvent method is the process entry point.
 */

public class AQCommand extends ParsedCommandListener implements SQLCLService {

    /**
     * Shared by every instance; only the two script hooks write to it.
     */
    protected static final Logger LOGGER = Logger.getLogger(AQCommand.class.getName());
    
    /**
     * Only logs; the command keeps no state between scripts, so nothing is set up here.
     */
    public void beginScript(Connection conn, ScriptRunnerContext ctx) {
        LOGGER.info("aqcommand - begin");
    }

    public void endScript(Connection conn, ScriptRunnerContext ctx) {
        LOGGER.info("aqcommand - end");
    }

    @Override
    protected Type createType() {
        // handleEvent compares the Ids of this type, so a new subcommand needs a Symbol in
        // AQOptions and a matching branch in handleEvent.
        return AQOptions.getCommandType();
    }

    @Override
    public String getDescription() {
        // Reads the same bundle key as getExtensionDescription; trim drops leading and trailing
        // whitespace from the stored text.
        return AQMessages.getString("AQCMDEXTENSIONDESCRIPTION").trim();
    }

    public Class<? extends CommandListener> getCommandListener() {
        // Returns the runtime class, so a subclass would report itself rather than AQCommand.
        return this.getClass();
    }

    @Override
    public String getExtensionDescription() {
        return AQMessages.getString("AQCMDEXTENSIONDESCRIPTION").trim();
    }

    @Override
    public String getExtensionName() {
        return "Advanced Queuing";
    }

    @Override
    public String getExtensionVersion() {
        // Read from the bundle and, unlike the description, not trimmed.
        return AQMessages.getString("AQCMDVERSION");
    }
    
    @Override
    protected boolean handleEvent(Connection sqlConn, ScriptRunnerContext ctx, ISQLCommand cmd,
            ParsedCommand parsedCommand) {
        try {
            // Ids are matched with ==, by reference, so each branch depends on the parser giving
            // back the very AQOptions.Symbol objects.
            Id _command = parsedCommand.getType().getId();
            // Built before dispatch so that every processor method gets one argument. Building it
            // also creates a ToolLogger on the context's output stream.
            AQModel model = new AQModel(sqlConn, ctx, parsedCommand);
            if (_command == AQOptions.Symbol.CREATE_QUEUE_TABLE) {
                AQProcessor.createQueueTable(model);
            } else if (_command == AQOptions.Symbol.ALTER_QUEUE_TABLE) {
                AQProcessor.alterQueueTable(model);
            } else if (_command == AQOptions.Symbol.DROP_QUEUE_TABLE) {
                AQProcessor.dropQueueTable(model);
            } else if (_command == AQOptions.Symbol.CREATE_QUEUE) {
                AQProcessor.createQueue(model);
            } else if (_command == AQOptions.Symbol.ALTER_QUEUE) {
                AQProcessor.alterQueue(model);
            } else if (_command == AQOptions.Symbol.DROP_QUEUE) {
                AQProcessor.dropQueue(model);
            } else if (_command == AQOptions.Symbol.CREATE_SHARDED_QUEUE) {
                AQProcessor.createShardedQueue(model);
            } else if (_command == AQOptions.Symbol.CREATE_EXCEPTION_QUEUE) {
                AQProcessor.createExceptionQueue(model);
            } else if (_command == AQOptions.Symbol.ALTER_SHARDED_QUEUE) {
                AQProcessor.alterShardedQueue(model);
            } else if (_command == AQOptions.Symbol.DROP_SHARDED_QUEUE) {
                AQProcessor.dropShardedQueue(model);
            } else if (_command == AQOptions.Symbol.START_QUEUE ) {
                AQProcessor.startQueue(model);
            } else if (_command == AQOptions.Symbol.STOP_QUEUE) {
                AQProcessor.stopQueue(model);
            } else if (_command == AQOptions.Symbol.ADD_SUBSCRIBER) {
                AQProcessor.addSubscriber(model);
            } else if (_command == AQOptions.Symbol.ALTER_SUBSCRIBER) {
                AQProcessor.alterSubscriber(model);
            } else if (_command == AQOptions.Symbol.REMOVE_SUBSCRIBER) {
                AQProcessor.removeSubscriber(model);
            } else if (_command == AQOptions.Symbol.CREATE_TRANSACTIONAL_EVENT_QUEUE) {
                AQProcessor.createTransactionalEventQueue(model);
            } else if (_command == AQOptions.Symbol.ALTER_TRANSACTIONAL_EVENT_QUEUE) {
                AQProcessor.alterTransactionalEventQueue(model);
            } else if (_command == AQOptions.Symbol.DROP_TRANSACTIONAL_EVENT_QUEUE) {
                AQProcessor.dropTransactionalEventQueue(model);
            } else if (_command == AQOptions.Symbol.CREATE_EQ_EXCEPTION_QUEUE) {
                AQProcessor.createEQExceptionQueue(model);
            }   else if (_command == AQOptions.Symbol.ENQUE) {
                AQProcessor.enqueue(model);
            }   else if (_command == AQOptions.Symbol.DEQUE) {
                AQProcessor.dequeue(model);
            }
            // Runs after the if-chain whether or not any branch matched, and puts the command's
            // name into the format. The key is read through the framework's Messages class, not
            // AQMessages.
            ctx.write( "\n" + String.format(Messages.getString("AQEXP.SUCCESS_COMMAND"), _command.getName()) + "\n");
        } catch (Exception e) {
            // Catches every exception, AQException included, and writes only its message: no stack
            // trace and no cause. The success line above is skipped.
            ctx.writeln(e.getMessage());
        }
        // True on success and on failure alike, so the framework treats the command as handled
        // either way.
        return true;
    }
}
