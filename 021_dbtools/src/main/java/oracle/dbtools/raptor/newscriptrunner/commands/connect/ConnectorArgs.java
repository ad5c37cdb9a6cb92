package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector is created with: the connection spec, the property values, the context, the
 * command and the consumer that receives facts about the attempt.
 */
public final class ConnectorArgs {

	/**
	 * All fields are fixed at creation.
	 */
	private final String connectionSpec;
	private final PropertyValues propertyValues;
	private final ScriptRunnerContext scriptRunnerContext;
	private final ISQLCommand command;
	private final BiConsumer<ConnectionProperty, String> propertyConsumer;

	private ConnectorArgs(String connectionSpec, PropertyValues propertyValues, ScriptRunnerContext scriptRunnerContext,
			ISQLCommand command, BiConsumer<ConnectionProperty, String> propertyConsumer) {
		this.connectionSpec = connectionSpec;
		this.propertyValues = propertyValues;
		this.scriptRunnerContext = scriptRunnerContext;
		this.command = command;
		// A missing consumer drops the facts instead of failing.
		this.propertyConsumer = propertyConsumer != null ? propertyConsumer : (p, v) -> { };
	}

	/**
	 * Only the consumer gets a default; the other arguments are kept as given, null included.
	 */
	public static ConnectorArgs create(String connectionSpec, PropertyValues propertyValues, ScriptRunnerContext ctx,
			ISQLCommand cmd, BiConsumer<ConnectionProperty, String> propertyConsumer) {
		return new ConnectorArgs(connectionSpec, propertyValues, ctx, cmd, propertyConsumer);
	}

	public String getConnectionSpec() {
		return connectionSpec;
	}

	public PropertyValues getPropertyValues() {
		return propertyValues;
	}

	public ScriptRunnerContext getScriptRunnerContext() {
		return scriptRunnerContext;
	}

	public ISQLCommand getCommand() {
		return command;
	}

	public BiConsumer<ConnectionProperty, String> getPropertyConsumer() {
		return propertyConsumer;
	}
}
