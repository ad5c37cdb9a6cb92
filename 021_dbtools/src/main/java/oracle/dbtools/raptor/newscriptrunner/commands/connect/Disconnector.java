package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * Ends a connection made by a connector.
 */
public interface Disconnector {

	/**
	 * Takes no arguments, so the implementation must already hold whatever it ends.
	 */
	void disconnect();
}
