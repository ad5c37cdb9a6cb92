/*
 * Handles the DISCONNECT command. handleEvent parses the cleaned command text, and on success an
 * inner processor closes the live connection through the current connector type's disconnector. It
 * then clears the connection context, the runner's current connection and the connection-related
 * substitution variables. Parse errors are written to the context output, and the command is
 * always reported as handled, so no later listener sends it to the database.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

public class DisconnectCommand extends CommandListener implements IHelp {

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// No action
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// No action
	}

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		List<String> errorMessages = new ArrayList<>();
		// Parse the command
		Parser parser = new Parser(createType(), ctx.getEnvironment());
		// Errors reach errorMessages through the callback and are printed after any disconnect,
		// whether or not parsing succeeded.
		Optional<ParsedCommand> parsedCommand = parser.parse(SQLPLUSUtil.cleanCommand(cmd).getSql(), errorMessages::add);
		if (parsedCommand.isPresent()) {
			// Performs the disconnection
			DisconnectCommandProcessor processor = new DisconnectCommandProcessor(ctx, cmd);
			processor.disconnect(conn, cmd);
		}
		for (String errorMessage : errorMessages) {
			ctx.write(errorMessage + "\n");
		}
		// Don't invoke other CommandListener instances (this stops the command being run from the SQL engine)
		return true;
	}

	@Override
	public String getCommand() {
		return "disconnect";
	}

	@Override
	public Type getParserType() {
		return createType();
	}

	@Override
	public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
		// Help pages are built fresh per call from the same type the parser uses; colour codes are
		// enabled only on the command line.
		HelpPages helpPages = new HelpPagesBuilder(ctx.getEnvironment())
			.enableColorCode(ctx.isCommandLine())
			.addHelpContainerFor(this)
			.addPages(new CommandPageAssemblers(createType()))
			.build();
		return helpPages.get(pagePath);
	}

	@Override
	public boolean isSqlPlus() {
		return true;
	}

	@Override
	public String getDescription() {
		return Messages.getString(Messages.Key.DISCONNECT_DESCRIPTION);
	}

	public enum TypeId implements Id {
		DISCONNECT
	};

	/**
	 * A new Type is built on each call; handleEvent, getParserType and getHelp all use it, so
	 * parsing and help describe the same syntax.
	 */
	private Type createType() {
		return Factory.type(TypeId.DISCONNECT)
			.name("disc'onnect")
			.build();
	}

	private class DisconnectCommandProcessor extends AbstractConnectionProcessor {

		DisconnectCommandProcessor(ScriptRunnerContext ctx, ISQLCommand cmd) {
			super(ctx ,cmd);
		}

		/**
		 * The connector type, the context's current connection and, when one is registered under
		 * the runner property, the executor's connection are cleared even when no connector type
		 * was set, so a disconnect with nothing open still resets state.
		 */
		void disconnect(Connection conn, ISQLCommand cmd) {
			ConnectionContext connectionContext = ctx.getService(ConnectionContext.class);
			ConnectorType currentConnectorType = connectionContext.getCurrentConnectorType();
			// Without a current connector type nothing is closed, and the name and variable resets
			// below are skipped too.
			if (currentConnectorType != null) {
				processDisconnect(conn, cmd, currentConnectorType);
			}
			connectionContext.setCurrentConnectorType(null);
			ctx.setCurrentConnection(null);
			Object runnerProjSqlcl = ctx.getProperty("runner");
			if (runnerProjSqlcl != null) {
				((ScriptExecutor) runnerProjSqlcl).setConn(null);
			}
		}

		private void processDisconnect(Connection connection, ISQLCommand cmd, ConnectorType connectorType) {
			// A null or already closed connection skips the message, commit and disposal, but the
			// reset steps after this block still run.
			if (connection != null && !SQLPLUSUtil.isConnectionClosed(connection)) {
				// Under preliminary authentication the message and commit are skipped and the
				// connection is only disposed; a missing property counts as false.
				if (ctx.getProperty("script.runner.PRELIM_AUTH") == null
					|| ((boolean)ctx.getProperty("script.runner.PRELIM_AUTH")) == false)   {			
					// disconnect message
					disconnectMessage(connection, ctx);
					// perform commit before disconnect (but not if PRELIM_AUTH)
					SQLPLUSUtil.commitConnection(connection);
				}
				// The connector type supplies the disconnector that disposeConnection uses.
				disposeConnection(connection, connectorType.createDisconnector(
					DisconnectorArgs.create(connection, ctx, cmd)));
			}
			// Connecting logic requires the connection name to be reset (so the user will be prompted for a connection
			// when attempting to reconnect)
			ctx.getService(ConnectionContext.class).getCurrentPropertyValues().setValueOf(
				NamedConnectionProperty.NAME, "");
			// Set sqlplus vars _USER, _CONNECT_IDENTIFIER and _SQL_ID
			ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
			ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._USER.toString(), "");
			ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._SQL_ID.toString(), "");
			// Connecting logic requires this flag to be reset
			ctx.putProperty("script.runner.sqlplus.nolog", true);
		}

		private void disconnectMessage(Connection conn, ScriptRunnerContext src) {			
			if (conn != null && !SQLPLUSUtil.isConnectionClosed(conn)) {
				String localOVersion = src.doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._O_VERSION.toString(),
						ScriptRunnerContext.SqlplusVariable._O_VERSION);
				// A result equal to the literal variable name is treated as no version, giving the
				// plain Disconnected message.
				localOVersion = "_O_VERSION".equals(localOVersion) ? null : localOVersion;			
				
				// The XOR prints when silent is unset and option x is unset, or when both are set;
				// in the other two cases nothing is written.
				if ((src.getProperty("script.runner.sqlplus.silent") == null) ^
						(src.getProperty("script.runner.sqlcl.optionx") != null)) {
					if (localOVersion != null && !localOVersion.isEmpty()) {
						src.write(ScriptRunnerDbArb.format("DISCONNECTED_FROM", localOVersion) + "\n");
					}
					else {
						src.write("Disconnected"+"\n");
					}
					try {
						// Flush failures are ignored so an output stream problem cannot stop the
						// disconnect.
						src.getOutputStream().flush();
					} catch (IOException e) {
						//NOP
					}
				}
			}
		}

	}

}
