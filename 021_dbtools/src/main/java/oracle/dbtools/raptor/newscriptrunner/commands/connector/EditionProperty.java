package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;

/**
 * The edition the session uses once connected.
 */
public enum EditionProperty implements StringProperty {
	/**
	 * StandardFormConnector applies it after connecting with ALTER SESSION SET EDITION.
	 */
	EDITION
}
