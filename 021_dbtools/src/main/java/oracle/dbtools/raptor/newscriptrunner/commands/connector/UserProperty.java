package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;

/**
 * The user name to connect as.
 */
public enum UserProperty implements StringProperty {
	/**
	 * Added right after the selector when the standard properties are used.
	 */
	USER
}
