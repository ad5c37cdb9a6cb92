package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;

/**
 * Flag allowing a saved connection of the same name to be replaced.
 */
public enum ReplaceFlag implements FlagProperty {
	/**
	 * OracleConnectorType offers this alongside SAVE and SAVEPWD.
	 */
	REPLACE
}
