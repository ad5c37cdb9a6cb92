package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;

/**
 * Flag asking for a connection over REST instead of SQL*Net.
 */
public enum RestProperty implements FlagProperty {
	/**
	 * Like any FlagProperty, it is absent unless given, and false, off or no also leave it absent.
	 */
	REST
}
