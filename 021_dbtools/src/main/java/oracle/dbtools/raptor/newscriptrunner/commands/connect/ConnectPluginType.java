package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * A plugin type chosen with its selector flag on the connect command.
 */
public interface ConnectPluginType extends ConnectOptionType {

	/**
	 * The flag whose presence on the command picks this plugin type.
	 */
	FlagProperty getSelectorProperty();

	ConnectPluginCategory getAddinCategory();

	ConnectPlugin createConnectAddin(ConnectorArgs args);
}
