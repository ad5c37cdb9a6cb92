/*
 * Base for connectors that read one connect request from protected final fields. The constructor
 * fills these fields once from ConnectorArgs, and they are never reassigned.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Connector;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

/**
 * Base of connectors: keeps the arguments in fields for the subclasses.
 */
public abstract class AbstractConnector implements Connector {

	protected final ScriptRunnerContext ctx;
	protected final ISQLCommand cmd;
	protected final String connectionSpec;
	/**
	 * The object returned by the args is kept here; this constructor makes no copy of it.
	 */
	protected final PropertyValues properties;
	protected final BiConsumer<ConnectionProperty, String> propertyConsumer;

	protected AbstractConnector(ConnectorArgs args) {
		this.ctx = args.getScriptRunnerContext();
		this.cmd = args.getCommand();
		// A null spec becomes an empty string, so subclasses can call string methods on
		// connectionSpec without a null check.
		this.connectionSpec = args.getConnectionSpec() != null ? args.getConnectionSpec() : "";
		this.properties = args.getPropertyValues();
		this.propertyConsumer = args.getPropertyConsumer();
	}
}
