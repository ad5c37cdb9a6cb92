package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;

/**
 * Makes a connection context, one per script runner context, available as a service. The
 * context being built is the current one while its services are created.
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
		return new ConnectionContextProvider(ConnectorTypeCache.getDefault(), ScriptRunnerContext.getCurrentContext());
	}
}
