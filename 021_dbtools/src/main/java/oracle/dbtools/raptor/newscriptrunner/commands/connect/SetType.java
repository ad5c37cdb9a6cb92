package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * How a connector property may be given outside the connect command itself.
 */
public enum SetType {
	/** Only on the connect command. */
	NONE,
	/** Also with "set &lt;property&gt; value" and "show &lt;property&gt;". */
	SETTABLE,
	/** Also from the command line arguments, without being echoed back as a connect option. */
	CONFIGURATION
}
