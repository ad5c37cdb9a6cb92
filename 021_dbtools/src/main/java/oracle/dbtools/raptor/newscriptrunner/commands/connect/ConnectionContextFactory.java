package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;

/**
 * Makes the connection context of a script runner context available as a service, over the
 * connector type cache of the same container.
 */
public class ConnectionContextFactory implements ProviderFactory<ConnectionContext> {

	@Override
	public Class<ConnectionContext> getType() {
		return ConnectionContext.class;
	}

	@Override
	public ProviderFactory.Role getRole() {
		return ProviderFactory.Role.SERVICE;
	}

	@Override
	public ConnectionContext create(ProviderFactory.CreateContext context) {
		// With no container context, the default cache and the current script runner context are
		// used instead. Factories loaded by ConnectorTypeCache are called this way.
		ConnectorTypeCache cache = context != null ? context.getService(ConnectorTypeCache.class) : null;
		ScriptRunnerContext runnerContext = context != null ? context.getScriptRunnerContext() : null;
		return new ConnectionContextProvider(cache != null ? cache : ConnectorTypeCache.getDefault(),
				runnerContext != null ? runnerContext : ScriptRunnerContext.getCurrentContext());
	}
}
