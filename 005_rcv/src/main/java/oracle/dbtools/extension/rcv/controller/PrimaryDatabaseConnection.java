/*
 * Obtains a validated SYSDBA JDBC connection to a primary database and holds it until close. open
 * first looks for a stored named connection whose definition has SYSDBA internal_logon and tries
 * it. Otherwise it resolves a connect descriptor, prompts for username and password, connects, and
 * saves the credentials under that name for later runs. Every failure surfaces as a
 * FleetAgentException built by Result.databaseSqlError. Each external step goes through a
 * Dependencies functional interface, so the public open wires the real prompts, JDBC and
 * connections manager while the package-private overload can take substitutes.
 */
package oracle.dbtools.extension.rcv.controller;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Optional;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.JDBCUtils;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.console.Prompts;
import oracle.dbtools.extension.rcv.workflows.Result;

public final class PrimaryDatabaseConnection implements AutoCloseable {

	private static final String PRIMARY_CONNECTION_ROLE = "SYSDBA";
	private static final String DEFAULT_SYSDBA_USER = "SYS";
	/**
	 * Seconds passed to Connection.isValid before a connection is judged unusable.
	 */
	private static final int CONNECTION_VALIDATION_TIMEOUT_SECONDS = 5;
	/**
	 * A stored named connection gets this many tries; an empty, null, thrown or invalid result
	 * each uses up one try.
	 */
	private static final int NAMED_CONNECTION_OPEN_ATTEMPTS = 2;

	private final Connection connection;

	@FunctionalInterface
	interface NamedConnectionExists {
		boolean test(String connectionName);
	}

	@FunctionalInterface
	interface NamedConnectionOpener {
		Optional<Connection> open(String connectionName);
	}

	@FunctionalInterface
	interface PrimaryDescriptorResolver {
		String resolve();
	}

	@FunctionalInterface
	interface UsernamePrompter {
		String prompt(String defaultValue);
	}

	@FunctionalInterface
	interface PasswordPrompter {
		char[] prompt();
	}

	@FunctionalInterface
	interface PrimaryConnectionOpener {
		Connection open(String username, TextSecret secret, String descriptor) throws Exception;
	}

	@FunctionalInterface
	interface NamedConnectionSaver {
		void save(String connectionName, String descriptor, String username, TextSecret secret) throws Exception;
	}

	/**
	 * Holds the seven collaborators used by the package-private open; the static helpers read its
	 * fields directly and do not null-check them.
	 */
	static final class Dependencies {
		private final NamedConnectionExists namedConnectionExists;
		private final NamedConnectionOpener namedConnectionOpener;
		private final PrimaryDescriptorResolver descriptorResolver;
		private final UsernamePrompter usernamePrompter;
		private final PasswordPrompter passwordPrompter;
		private final PrimaryConnectionOpener primaryConnectionOpener;
		private final NamedConnectionSaver namedConnectionSaver;

		Dependencies(NamedConnectionExists namedConnectionExists, NamedConnectionOpener namedConnectionOpener,
				PrimaryDescriptorResolver descriptorResolver, UsernamePrompter usernamePrompter,
				PasswordPrompter passwordPrompter, PrimaryConnectionOpener primaryConnectionOpener,
				NamedConnectionSaver namedConnectionSaver) {
			this.namedConnectionExists = namedConnectionExists;
			this.namedConnectionOpener = namedConnectionOpener;
			this.descriptorResolver = descriptorResolver;
			this.usernamePrompter = usernamePrompter;
			this.passwordPrompter = passwordPrompter;
			this.primaryConnectionOpener = primaryConnectionOpener;
			this.namedConnectionSaver = namedConnectionSaver;
		}
	}

	private PrimaryDatabaseConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Binds the real collaborators: the descriptor comes from the Oracle home and SID, and the
	 * JDBC open is fixed to the SYSDBA role and the given DB unique name.
	 */
	public static PrimaryDatabaseConnection open(String oracleHome, String oracleSid, String primaryDbUniqueName) {
		return open(
				oracleHome,
				oracleSid,
				primaryDbUniqueName,
				new Dependencies(
						PrimaryDatabaseConnection::hasNamedPrimaryConnection,
						NamedConnectionsManager::getConnection,
						() -> DatabaseUtils.getPrimaryConnectDescriptor(oracleHome, oracleSid),
						defaultValue -> Prompts.promptForTextInput(
								RcvMessages.format("PROMPT_PRIMARY_DATABASE_SYSDBA_USER"),
								defaultValue
						),
						() -> Prompts.promptAndConfirmPassword(
								RcvMessages.format("PROMPT_PRIMARY_DATABASE_SYSDBA_PASSWORD"),
								RcvMessages.format("PROMPT_CONFIRMATION_PRIMARY_DATABASE_SYSDBA_PASSWORD")
						),
						(username, password, descriptor) -> JDBCUtils.getConnection(
								username,
								password,
								descriptor,
								PRIMARY_CONNECTION_ROLE,
								null,
								primaryDbUniqueName,
								false
						),
						(connectionName, descriptor, username, password) -> NamedConnectionsManager.saveConnection(
								connectionName,
								descriptor,
								username,
								password,
								PRIMARY_CONNECTION_ROLE
						)
				)
		);
	}

	static PrimaryDatabaseConnection open(
			String oracleHome,
			String oracleSid,
			String primaryDbUniqueName,
			Dependencies dependencies) {
		// A unique name is required because the stored connection name is derived from it.
		if (isBlank(primaryDbUniqueName)) {
			throw primaryConnectionError(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_DB_UNIQUE_NAME_ERROR"));
		}

		String connectionName = FleetAgentContext.getSysdbaConnectionName(primaryDbUniqueName);
		// A stored definition takes priority; if all its attempts fail, the method throws rather
		// than falling back to prompting.
		if (dependencies.namedConnectionExists.test(connectionName)) {
			return openNamedConnection(connectionName, dependencies);
		}

		String descriptor;
		// Any runtime exception from the resolver is replaced by the descriptor error message,
		// without keeping the original cause.
		try {
			descriptor = dependencies.descriptorResolver.resolve();
		} catch (RuntimeException e) {
			throw primaryConnectionError(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_CONNECT_DESCRIPTOR_ERROR"));
		}
		if (isBlank(descriptor)) {
			throw primaryConnectionError(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_CONNECT_DESCRIPTOR_ERROR"));
		}

		return openPromptedConnection(connectionName, descriptor, dependencies);
	}

	/**
	 * Returns the held connection; it stays owned by this wrapper, whose close() closes it.
	 */
	public Connection getConnection() {
		return connection;
	}

	@Override
	public void close() {
		JDBCUtils.close(connection);
	}

	private static PrimaryDatabaseConnection openNamedConnection(String connectionName, Dependencies dependencies) {
		// Each attempt asks the opener afresh, and a null Optional is treated like an empty one.
		for (int attempt = 0; attempt < NAMED_CONNECTION_OPEN_ATTEMPTS; attempt++) {
			Optional<Connection> possibleConnection;
			try {
				possibleConnection = dependencies.namedConnectionOpener.open(connectionName);
			} catch (RuntimeException e) {
				possibleConnection = Optional.empty();
			}
			if (possibleConnection == null || possibleConnection.isEmpty()) {
				continue;
			}

			Connection connection = possibleConnection.get();
			if (isUsable(connection)) {
				return new PrimaryDatabaseConnection(connection);
			}

			// A connection that failed validation is closed before the next attempt so it is not
			// left open.
			JDBCUtils.close(connection);
		}

		throw primaryConnectionError(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_NAMED_CONNECTION_ERROR"));
	}

	private static boolean hasNamedPrimaryConnection(String connectionName) {
		// True when any definition under that name has internal_logon equal to SYSDBA, ignoring
		// case; definitions with other roles do not count.
		return NamedConnectionsManager.getConnectionDefinitions(connectionName).stream()
				.anyMatch(definition -> PRIMARY_CONNECTION_ROLE
						.equalsIgnoreCase(definition.getOjdbcProperties().getProperty("internal_logon")));
	}

	private static PrimaryDatabaseConnection openPromptedConnection(
			String connectionName,
			String descriptor,
			Dependencies dependencies) {
		// Both prompts run before any check, so the password is asked for even when the username
		// comes back blank.
		String username = dependencies.usernamePrompter.prompt(DEFAULT_SYSDBA_USER);
		char[] password = dependencies.passwordPrompter.prompt();
		Connection connection = null;

		try {
			if (isBlank(username) || password == null || password.length == 0) {
				throw primaryConnectionError(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_CONNECTION_ERROR"));
			}

			// Try-with-resources closes the secret after the save; the password array itself is
			// cleared separately in finally.
			try (TextSecret secret = Secrets.instance().of(password, false)) {
				connection = dependencies.primaryConnectionOpener.open(username, secret, descriptor);
				// Saving happens only after validation, so credentials that did not give a usable
				// connection are never stored.
				if (!isUsable(connection)) {
					throw primaryConnectionError(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_CONNECTION_ERROR"));
				}
				// If saving throws, the connection is closed and the generic connection error is
				// raised, so a working connection is discarded when saving fails.
				dependencies.namedConnectionSaver.save(connectionName, descriptor, username, secret);
			}

			return new PrimaryDatabaseConnection(connection);
		} catch (FleetAgentException e) {
			JDBCUtils.close(connection);
			throw e;
		} catch (Exception e) {
			JDBCUtils.close(connection);
			throw primaryConnectionError(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_CONNECTION_ERROR"));
		} finally {
			// Clears the prompted password array on every path, whether the method succeeds or
			// fails.
			if (password != null) {
				Arrays.fill(password, '\0');
			}
		}
	}

	private static boolean isUsable(Connection connection) {
		try {
			// An SQLException raised by any of these checks counts as unusable instead of
			// propagating.
			return connection != null && !connection.isClosed() && connection.isValid(CONNECTION_VALIDATION_TIMEOUT_SECONDS);
		} catch (SQLException e) {
			return false;
		}
	}

	private static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

	private static FleetAgentException primaryConnectionError(String message) {
		return Result.databaseSqlError(message);
	}
}
