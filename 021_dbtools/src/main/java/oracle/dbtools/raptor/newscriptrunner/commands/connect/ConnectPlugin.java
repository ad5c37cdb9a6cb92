package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Properties;

/**
 * Plugged into a connector for one connect: adds driver properties (e.g. for an authentication
 * method).
 */
public interface ConnectPlugin {

	/**
	 * Added to the driver properties of this one connect only.
	 */
	Properties getAdditionalProperties();
}
