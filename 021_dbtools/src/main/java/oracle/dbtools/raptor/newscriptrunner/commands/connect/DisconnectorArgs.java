/*
 * Immutable holder handed to ConnectorType.createDisconnector, built only through the static
 * create method. The getters return exactly the references given, with no null checks. Because of
 * this, the default disconnector tests the connection for null itself before closing it.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a disconnector is given: the connection to end, the context and the command.
 */
public final class DisconnectorArgs {

	private final Connection connection;
	private final ScriptRunnerContext scriptRunnerContext;
	private final ISQLCommand command;

	private DisconnectorArgs(Connection connection, ScriptRunnerContext scriptRunnerContext, ISQLCommand command) {
		this.connection = connection;
		this.scriptRunnerContext = scriptRunnerContext;
		this.command = command;
	}

	/**
	 * Any argument may be null, and each is stored as given.
	 */
	public static DisconnectorArgs create(Connection connection, ScriptRunnerContext ctx, ISQLCommand cmd) {
		return new DisconnectorArgs(connection, ctx, cmd);
	}

	public Connection getConnection() {
		return connection;
	}

	public ScriptRunnerContext getScriptRunnerContext() {
		return scriptRunnerContext;
	}

	public ISQLCommand getCommand() {
		return command;
	}
}
