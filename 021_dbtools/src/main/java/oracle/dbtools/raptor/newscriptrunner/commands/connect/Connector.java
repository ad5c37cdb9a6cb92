package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;

/**
 * Makes one connection from the arguments it was created with.
 */
public interface Connector {

	/**
	 * Returns the new connection, or null when it could not be made (the reason having been
	 * reported through the property consumer or the context).
	 */
	Connection connect();
}
