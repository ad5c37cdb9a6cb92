package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;

/**
 * Flag asking for the password to be saved with a saved connection.
 */
public enum SavePasswordFlag implements FlagProperty {
	/**
	 * OracleConnectorType offers this alongside SAVE and REPLACE.
	 */
	SAVEPWD
}
