package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;

/**
 * Makes the connector type cache available as a service of the script runner context: the
 * built-in connector and plugin types plus the ConnectorType and ConnectPluginType features of the
 * container.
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
		// With no creation context there are no container features to add, so the default cache is
		// returned instead of a new one.
		if (context == null) {
			return ConnectorTypeCache.getDefault();
		}
		// Each cache built here holds the connector and plugin types the context offers as
		// features.
		return new ConnectorTypeCache(context.getFeatures(ConnectorType.class),
				context.getFeatures(ConnectPluginType.class));
	}
}
