/*
 * Bundles the connection, script context, current command, a logger on the context's output and
 * the database version so processors receive one object. The version is read once, at
 * construction.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.ToolLogger;

public class BICModel {

	private final Connection connection;
	private final ScriptRunnerContext context;
	private final ISQLCommand command;
	private final ToolLogger toolLogger;
	private final int dbMajorVersion;
	private final int dbMinorVersion;

	public BICModel(Connection connection, ScriptRunnerContext context, ISQLCommand command) throws BICException {
		try {
			this.connection = connection;
			this.context = context;
			this.command = command;
			this.toolLogger = new ToolLogger(context.getOutputStream());
			// Reading both version numbers here means a failing metadata call surfaces as a
			// BICException before any processor runs.
			this.dbMajorVersion = connection.getMetaData().getDatabaseMajorVersion();
			this.dbMinorVersion = connection.getMetaData().getDatabaseMinorVersion();
		} catch (SQLException e) {
			throw new BICException(e.getMessage());
		} catch (NullPointerException e) {
			throw new BICException(Messages.getString("BICEXP.NOT_CONNECTED"));
		}
	}

	// Getter methods
	public Connection getConnection() {
		return connection;
	}

	public ScriptRunnerContext getContext() {
		return context;
	}

	public ISQLCommand getCommand() {
		return command;
	}

	public ToolLogger getToolLogger() {
		return toolLogger;
	}

	public int getDbMajorVersion() {
		return dbMajorVersion;
	}

	public int getDbMinorVersion() {
		return dbMinorVersion;
	}

	/**
	 * For example major 19 and minor 0 give "19.0", the form the commands compare to the minimum
	 * version.
	 */
	public String getDbVersion() {
		return dbMajorVersion + "." + dbMinorVersion;
	}
}
