package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A way of making connections (Oracle connect string, named connection, ...). The connect command
 * lets each type parse the connection spec and picks the one that fits.
 */
public interface ConnectorType extends ConnectOptionType {

	/**
	 * Reads the connection spec into property values, reporting what does not fit as errors.
	 */
	void parseConnectionSpec(ParseConnectionSpecArgs args);

	Connector createConnector(ConnectorArgs args);

	/**
	 * By default the connection is just closed.
	 */
	default Disconnector createDisconnector(DisconnectorArgs args) {
		// The connection is read when the disconnect runs, not when the disconnector is made.
		return () -> {
			Connection connection = args.getConnection();
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					// already gone
				}
			}
		};
	}

	/**
	 * By default no plugin is supported, so addConnectPlugin is never called for this type.
	 */
	default boolean supportsConnectPlugin(ConnectPluginType type) {
		return false;
	}

	/**
	 * Offers a plugin type; types that support it take its properties on.
	 */
	default void addConnectPlugin(ConnectPluginType type) {
	}
}
