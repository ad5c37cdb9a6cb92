package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;

/**
 * The connect identifier: a TNS alias, an EZConnect string (//host:port/service) or a JDBC URL.
 * It may be left out to reuse the one of the current connection.
 */
public enum URLProperty implements StringProperty {
	/**
	 * The only constant, added after USER and PASSWORD by StandardFormConnectorType.
	 */
	URL
}
