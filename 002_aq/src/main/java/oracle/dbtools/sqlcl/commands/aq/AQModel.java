/*
 * Holds the connection, script context and parsed command for one AQ command, so each AQProcessor
 * method takes a single argument. Every field is final and set in the constructor.
 */
package oracle.dbtools.sqlcl.commands.aq;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.utils.ToolLogger;

//Keeps a command context
public class AQModel {

	private final Connection connection;

	private final ScriptRunnerContext context;

	private final ParsedCommand command;

	private final ToolLogger toolLogger;

	public AQModel(Connection connection, ScriptRunnerContext context, ParsedCommand command) {
		this.connection = connection;
		this.context = context;
		this.command = command;
		// The context must be non-null because its output stream is read here. The ToolLogger
		// writes to that same stream.
		this.toolLogger = new ToolLogger(context.getOutputStream());
	}

	public Connection getConnection() {
		return connection;
	}

	public ScriptRunnerContext getContext() {
		return context;
	}

	public ParsedCommand getCommand() {
		return command;
	}

	public ToolLogger getToolLogger() {
		return toolLogger;
	}
}
