package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;

/**
 * Outcome of a connect attempt: the connection (null on failure) and, when known, the URL or
 * attempt that succeeded.
 */
public class ConnectionRec {

	private final Connection connection;
	private final String successfulAttempt;

	public ConnectionRec(Connection connection) {
		// No successful attempt is recorded.
		this(connection, null);
	}

	/**
	 * Both may be null; a null connection marks a failed attempt.
	 */
	public ConnectionRec(Connection connection, String successfulAttempt) {
		this.connection = connection;
		this.successfulAttempt = successfulAttempt;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getSuccessfulAttempt() {
		return successfulAttempt;
	}
}
