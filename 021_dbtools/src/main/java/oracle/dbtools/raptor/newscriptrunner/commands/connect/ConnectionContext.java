package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;

/**
 * Service of the script runner context that remembers how the current connection was made
 * (connector type, spec, property values, command), so that it can be made again.
 */
public interface ConnectionContext {

	/**
	 * Values set outside any connect command: the starting point of each connect.
	 */
	PropertyValues getContextPropertyValues();

	/**
	 * Type that made the current connection; reconnecting uses it again.
	 */
	ConnectorType getCurrentConnectorType();

	void setCurrentConnectorType(ConnectorType currentConnectorType);

	String getCurrentConnectionSpec();

	void setCurrentConnectionSpec(String currentConnectionSpec);

	/**
	 * The values of the current connect, as opposed to the context-wide starting values.
	 */
	PropertyValues getCurrentPropertyValues();

	void setCurrentPropertyValues(PropertyValues currentPropertyValues);

	/**
	 * The connect command behind the current connection.
	 */
	ISQLCommand getCurrentCommand();

	void setCurrentCommand(ISQLCommand currentCommand);

	/**
	 * Opens a new connection the same way as the current one. Returns null on failure, with the
	 * reason passed to the consumer under ERROR_MESSAGE.
	 */
	Connection cloneCurrentConnection(BiConsumer<ConnectionProperty, String> propertyConsumer);
}
