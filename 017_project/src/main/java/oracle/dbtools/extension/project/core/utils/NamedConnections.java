/*
 * Keeps a static lookup from connection name to identifier, built from the connection storage, and
 * reads the name of the current connection from the project context. Each call to
 * listNamedConnections walks every stored connection directory again and returns the shared live
 * map itself. The shown code only adds or replaces entries in the two maps and never removes any,
 * so an identifier that is no longer listed keeps its old entries.
 */
package oracle.dbtools.extension.project.core.utils;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.api.Connections;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;

public class NamedConnections {

	static ConnectionStorage fileSystem = ConnectionStorage.instance();
	
	private static final Map<String, Connections.Identifier> names = new HashMap<>();
	private static final Map<Connections.Identifier, ConnectionDefinition> connectionDefinitions = new HashMap<>();
	
	public static Map<String, Connections.Identifier> listNamedConnections() {
		fileSystem.listConnectionDirectories().forEach(id -> loadConnection(id, fileSystem));
		return names;
	}
	
	public static String getCurrentConnectionName() {
	    ConnectionContext connectionContext = ProjectConfig.getCurrentContext().getService(ConnectionContext.class);
	    PropertyValues propertyValues = connectionContext.getCurrentPropertyValues();
	    // Gives the NAME property of the connection that is currently active in the project's
	    // script context.
	    return propertyValues.getValueOf(NamedConnectionProperty.NAME);
	}

	private static void loadConnection(String identifier, ConnectionStorage fileSystem) {
		Connections.Identifier ci = ConnectionIdentifiers.createIdentifier(identifier);
		ConnectionDefinition def = fileSystem.loadConnection(identifier);
		// A definition is stored under its identifier, replacing any earlier one for the same
		// identifier on repeated listing.
		connectionDefinitions.put(ci, def);
		String connName = def.getConnectionName();
		// If two connections share a name, the one loaded later overwrites the earlier mapping.
		names.put(connName, ci);
	}

}
