package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * Facts a connector reports back about a connect attempt.
 */
public enum ConnectionProperty {
	/** Why the connection could not be made. */
	ERROR_MESSAGE,
	/** Last successful login time of the user, as text. */
	LAST_LOGIN_TIME,
	/** Value for the _PRIVILEGE substitution variable (e.g. AS SYSDBA). */
	DEF_PRIVILEGE,
	/** Value for the _CONNECT_IDENTIFIER substitution variable. */
	DEF_CONNECT_IDENTIFIER
}
