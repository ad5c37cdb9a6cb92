package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;

/**
 * Makes the connector type cache available as a service of the script runner context.
 */
public class ConnectorTypeCacheFactory implements ProviderFactory<ConnectorTypeCache> {

	@Override
	public Class<ConnectorTypeCache> getType() {
		return ConnectorTypeCache.class;
	}

	@Override
	public ProviderFactory.Role getRole() {
		return ProviderFactory.Role.SERVICE;
	}

	@Override
	public ConnectorTypeCache create(ProviderFactory.CreateContext context) {
		return ConnectorTypeCache.getDefault();
	}
}
