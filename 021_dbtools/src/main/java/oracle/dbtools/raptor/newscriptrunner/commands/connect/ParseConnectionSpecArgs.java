package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector type is given to parse a connection spec.
 */
public interface ParseConnectionSpecArgs {

	/** The free text after the options, may be null. */
	String getConnectionSpec();

	<T> T getPropertyValue(Property<T> property);

	/**
	 * Values set here are read back with getPropertyValue during the same parse.
	 */
	void setPropertyValue(Property<?> property, Object value);

	ScriptRunnerContext getScriptRunnerContext();

	ConnectorTypeCache getConnectorTypeCache();

	/**
	 * AbstractConnectorType reports a missing mandatory selector through this.
	 */
	void addError(String message);
}
