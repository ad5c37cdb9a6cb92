package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.raptor.newscriptrunner.commands.connector.KerberosConnectPluginType;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionsConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.OracleConnectorType;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.util.Logger;

/**
 * The connector types and connect plugin types known to the shell, and every property they
 * accept, looked up by name or short name ignoring case. Besides the built-in types, connector and
 * plugin types are found through ProviderFactory services whose type is ConnectorType or
 * ConnectPluginType.
 */
public class ConnectorTypeCache {

	/**
	 * Made lazily under the class lock and then shared.
	 */
	private static ConnectorTypeCache defaultCache;

	private final List<ConnectorType> connectorTypes;
	private final List<ConnectPluginType> pluginTypes;
	/**
	 * Lookups ignore case, so "User" and "USER" find the same property.
	 */
	private final Map<String, Property<?>> propertiesByName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Property<?>> propertiesByShortName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<Property<?>> properties = new ArrayList<>();
	private List<HelpContainer> helpContainers;

	/**
	 * A cache for use outside any container, made once.
	 */
	public static synchronized ConnectorTypeCache getDefault() {
		if (defaultCache == null) {
			defaultCache = new ConnectorTypeCache();
		}
		return defaultCache;
	}

	/**
	 * The built-in types plus those provided through ProviderFactory services.
	 */
	public ConnectorTypeCache() {
		// Providers are looked up again for every cache made this way.
		this(loadProvided(ConnectorType.class), loadProvided(ConnectPluginType.class));
	}

	/**
	 * The built-in types plus the given ones (e.g. the features of a container). Each plugin type
	 * is offered to each connector type, which takes on the plugin's properties when it supports
	 * it.
	 */
	public ConnectorTypeCache(List<ConnectorType> providedConnectorTypes, List<ConnectPluginType> providedPluginTypes) {
		// Built-in types come first, so their properties win any name clash in addProperty.
		this.connectorTypes = builtInConnectorTypes();
		this.connectorTypes.addAll(providedConnectorTypes);
		this.pluginTypes = builtInPluginTypes();
		this.pluginTypes.addAll(providedPluginTypes);
		// Plugins are offered before properties are collected, so properties a connector takes on
		// are included in its list.
		for (ConnectorType connectorType : this.connectorTypes) {
			for (ConnectPluginType pluginType : this.pluginTypes) {
				if (connectorType.supportsConnectPlugin(pluginType)) {
					connectorType.addConnectPlugin(pluginType);
				}
			}
		}
		// Connector properties are registered before plugin properties, so a connector's property
		// wins a shared name.
		for (ConnectorType connectorType : this.connectorTypes) {
			connectorType.getProperties().forEach(this::addProperty);
		}
		for (ConnectPluginType pluginType : this.pluginTypes) {
			pluginType.getProperties().forEach(this::addProperty);
		}
	}

	/**
	 * The first property seen under a name wins, so every connector shares one property object
	 * per name.
	 */
	private void addProperty(Property<?> property) {
		if (!propertiesByName.containsKey(property.getName())) {
			propertiesByName.put(property.getName(), property);
			properties.add(property);
			String shortName = property.getShortName();
			// Short names are also first come, first served. A later property can lose its short
			// name and then be reachable only by its full name.
			if (shortName != null && !propertiesByShortName.containsKey(shortName)) {
				propertiesByShortName.put(shortName, property);
			}
		}
	}

	private static List<ConnectorType> builtInConnectorTypes() {
		List<ConnectorType> result = new ArrayList<>();
		result.add(new OracleConnectorType());
		result.add(new NamedConnectionsConnectorType());
		return result;
	}

	private static List<ConnectPluginType> builtInPluginTypes() {
		List<ConnectPluginType> result = new ArrayList<>();
		result.add(new KerberosConnectPluginType());
		return result;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T> List<T> loadProvided(Class<T> type) {
		List<T> result = new ArrayList<>();
		try {
			// Uses this class's loader, not the thread's.
			Iterator<ProviderFactory> it = ServiceLoader.load(ProviderFactory.class, ConnectorTypeCache.class.getClassLoader()).iterator();
			while (it.hasNext()) {
				// A bad provider is logged and skipped; the scan moves on to the next one.
				try {
					ProviderFactory factory = it.next();
					if (type.equals(factory.getType())) {
						// Factories are created with a null context, so they must cope with one.
						Object created = factory.create(null);
						if (created != null) {
							result.add(type.cast(created));
						}
					}
				} catch (ServiceConfigurationError | RuntimeException e) {
					Logger.warn(ConnectorTypeCache.class, e.getMessage());
				}
			}
		} catch (ServiceConfigurationError e) {
			// An error from hasNext ends the scan; the types found so far are kept.
			Logger.warn(ConnectorTypeCache.class, e.getMessage());
		}
		return result;
	}

	/**
	 * The property with this name or short name, or null.
	 */
	public Property<?> getProperty(String name) {
		if (name == null) {
			return null;
		}
		Property<?> property = propertiesByName.get(name);
		// The full name is tried first, so a name wins over an equal short name of another
		// property.
		return property != null ? property : propertiesByShortName.get(name);
	}

	public Set<String> getPropertyNames() {
		// This copy is sorted by natural, case-sensitive order, unlike the lookup map.
		return Collections.unmodifiableSet(new TreeSet<>(propertiesByName.keySet()));
	}

	public Collection<Property<?>> getProperties() {
		return Collections.unmodifiableList(properties);
	}

	public Collection<ConnectorType> getConnectorTypes() {
		return Collections.unmodifiableList(connectorTypes);
	}

	public Collection<ConnectPluginType> getConnectPluginTypes() {
		return Collections.unmodifiableList(pluginTypes);
	}

	public boolean isFlagProperty(String name) {
		Property<?> property = getProperty(name);
		return property != null && property.isFlag();
	}

	/**
	 * The help containers of the package, the types and the properties, each container once.
	 */
	public synchronized Collection<HelpContainer> getHelpContainers() {
		// Built once, on first call; later changes to the lists are not reflected.
		if (helpContainers == null) {
			Map<Object, HelpContainer> containers = new LinkedHashMap<>();
			List<HelpContainerRef> refs = new ArrayList<>();
			// The package help comes first, so it wins when another container has the same name.
			refs.add(HelpContainerRef.DEFAULT);
			for (ConnectorType connectorType : connectorTypes) {
				refs.add(connectorType.getHelpContainer());
			}
			for (ConnectPluginType pluginType : pluginTypes) {
				refs.add(pluginType.getHelpContainer());
			}
			for (Property<?> property : properties) {
				refs.add(property.getHelpContainer());
			}
			for (HelpContainerRef ref : refs) {
				HelpContainer container = null;
				try {
					container = ref != null ? ref.getHelpContainer() : null;
				} catch (RuntimeException e) {
					// a missing help bundle only loses its help text
					Logger.warn(ConnectorTypeCache.class, e.getMessage());
				}
				if (container != null) {
					String name = container.getContainerName();
					// Containers are deduplicated by name, or by identity when unnamed; the first
					// one kept wins.
					containers.putIfAbsent(name != null && !name.isEmpty() ? name : container, container);
				}
			}
			helpContainers = new ArrayList<>(containers.values());
		}
		return Collections.unmodifiableList(helpContainers);
	}
}
