package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * Kinds of connect plugins; a connector type says which kinds it supports.
 */
public enum ConnectPluginCategory {
	/**
	 * Currently the only kind offered.
	 */
	ORACLE_AUTHENTICATION
}
