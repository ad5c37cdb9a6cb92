package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;

/**
 * Connects from a spec of the form user/password@identifier [as role] [edition=e]: the spec is
 * read again, completed from the property values (options, or the current connection) and, when
 * something is still missing, by prompting; then the subclass makes the connection.
 */
public abstract class StandardFormConnector extends AbstractConnector {

	protected StandardFormConnector(ConnectorArgs args) {
		super(args);
	}

	@Override
	public Connection connect() {
		// Option values only fill what the spec leaves out, so the spec always wins.
		ConnectionDetails cd = createConnectionDetails();
		Connection current = ctx.getCurrentConnection();
		// When completion is abandoned, an empty error message is still sent before returning
		// null.
		if (!completeConnectionDetails(current, cd)) {
			propertyConsumer.accept(ConnectionProperty.ERROR_MESSAGE, "");
			return null;
		}
		// An exited runner gives no connection, even when the details are complete.
		if (ctx.getExited()) {
			return null;
		}
		// Details that already carry a connection are used as they are, with no new connect and no
		// prepareConnection.
		Connection conn = cd.getConnection();
		// Resolved once, so the same identifier is used to connect and is recorded as the default.
		String connectDB = resolveConnectIdentifier(cd);
		if (conn == null) {
			List<String> urlMessage = new ArrayList<>();
			conn = getNewConnection(urlMessage, cd.getConnectName(), cd.getConnectPassword(), connectDB, cd.getRole());
			if (conn == null) {
				// All the collected messages, one per line, become the error message.
				propertyConsumer.accept(ConnectionProperty.ERROR_MESSAGE, String.join("\n", urlMessage).trim());
				return null;
			}
		}
		// The edition is also set on a reused connection; if that fails, the message is written
		// and the connection is still returned.
		if (isNotEmpty(cd.getEdition())) {
			setEdition(conn, cd.getEdition());
		}
		String role = cd.getRole();
		if (isNotEmpty(role)) {
			// Example: the role "as sysdba" is recorded as "AS SYSDBA".
			propertyConsumer.accept(ConnectionProperty.DEF_PRIVILEGE, role.trim().toUpperCase());
		}
		if (isNotEmpty(connectDB)) {
			propertyConsumer.accept(ConnectionProperty.DEF_CONNECT_IDENTIFIER, connectDB);
			// A later "connect user/password" without identifier reuses this one.
			if (properties != null && isNotEmpty(cd.getConnectDB())) {
				// Stores the identifier from the details as the URL, not the resolved connectDB.
				properties.setValueOf(URLProperty.URL, cd.getConnectDB());
			}
		}
		return conn;
	}

	/**
	 * The spec read again, with what it leaves out taken from the property values.
	 */
	protected ConnectionDetails createConnectionDetails() {
		ConnectionDetails cd = StandardFormConnectorType.parseSpec(connectionSpec);
		if (properties != null) {
			String user = properties.getValueOf(UserProperty.USER);
			// Each property value only fills a field the spec left blank.
			if (!isNotEmpty(cd.getConnectName()) && isNotEmpty(user)) {
				cd.setConnectName(user);
			}
			TextSecret password = properties.getValueOf(PasswordProperty.PASSWORD);
			if (!isPresent(cd.getConnectPassword()) && isPresent(password)) {
				cd.setConnectPassword(password);
				// A slash of -1 means none was seen; it is placed just after the user name, e.g.
				// at 5 for admin, so the details read as user/password.
				if (cd.getSlash() == -1) {
					cd.setSlash(cd.getConnectName() != null ? cd.getConnectName().length() : 0);
				}
			}
			String url = properties.getValueOf(URLProperty.URL);
			if (!isNotEmpty(cd.getConnectDB()) && isNotEmpty(url)) {
				cd.setConnectDB(url);
			}
			String role = properties.getValueOf(RoleProperty.ROLE);
			if (!isNotEmpty(cd.getRole()) && isNotEmpty(role)) {
				// Example: the role SYSDBA becomes "as sysdba".
				cd.setRole("as " + role.toLowerCase());
			}
			String edition = properties.getValueOf(EditionProperty.EDITION);
			if (!isNotEmpty(cd.getEdition()) && isNotEmpty(edition)) {
				cd.setEdition(edition);
			}
		}
		return cd;
	}

	/**
	 * Fills in what is missing (by default nothing); false abandons the connect.
	 */
	protected boolean completeConnectionDetails(Connection conn, ConnectionDetails cd) {
		return true;
	}

	/**
	 * The identifier to connect to; by default the one in the details.
	 */
	protected String resolveConnectIdentifier(ConnectionDetails cd) {
		// Null details give a null identifier.
		return cd == null ? null : cd.getConnectDB();
	}

	/**
	 * Makes the connection; failures add their messages to urlMessage and give a record with no
	 * connection.
	 */
	protected abstract ConnectionRec createConnection(List<String> urlMessage, String connectName,
			TextSecret connectPassword, String connectDB, String role);

	/**
	 * Made by createConnection and then prepared; null on failure.
	 */
	protected Connection getNewConnection(List<String> urlMessage, String connectName, TextSecret connectPassword,
			String connectDB, String role) {
		ConnectionRec rec = createConnection(urlMessage, connectName, connectPassword, connectDB, role);
		// A null record is treated like a failed attempt.
		Connection conn = rec != null ? rec.getConnection() : null;
		if (conn != null) {
			// Only new connections are prepared; a connection carried in the details is not.
			prepareConnection(conn);
		}
		return conn;
	}

	/**
	 * Called once on each new connection; by default does nothing.
	 */
	protected void prepareConnection(Connection newConnection) {
	}

	private void setEdition(Connection conn, String edition) {
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("ALTER SESSION SET EDITION = " + edition);
		} catch (SQLException e) {
			// A failed edition change is only written out and does not end the connect.
			ctx.write(e.getLocalizedMessage() + "\n");
		}
	}

	private static boolean isNotEmpty(String value) {
		// Blank text counts as empty, so "  " never fills or overrides a field.
		return value != null && !value.trim().isEmpty();
	}

	private static boolean isPresent(TextSecret secret) {
		// A secret object that holds no value counts as missing.
		return secret != null && secret.isPresent();
	}
}
