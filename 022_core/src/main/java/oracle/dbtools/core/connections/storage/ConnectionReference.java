package oracle.dbtools.core.connections.storage;

import java.nio.file.Path;

import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.api.Connections;

/**
 * A saved connection known by its folder: the name is read at once from its
 * {@code dbtools.properties}, the full definition only when asked for.
 */
public final class ConnectionReference {
    private final Connections.Identifier identifier;
    private final Path directory;
    private final String name;
    private ConnectionDefinition definition;

    ConnectionReference(final Path directory) {
        this.directory = directory;
        this.identifier = ConnectionIdentifiers.createIdentifier(directory.getFileName().toString());
        // The identifier comes from the folder name, not from the stored name property.
        final String n = ConnectionStorage.loadProperties(directory.resolve(ConnectionStorage.DBTOOLS_PROPERTIES))
                .getProperty(PropertyNames.NAME);
        // If the folder's properties have no name, the identifier's text is used as the display
        // name.
        this.name = n != null ? n : identifier.toString();
    }

    public Connections.Identifier getConnectionIdentifier() {
        return identifier;
    }

    public String getConnectionName() {
        return name;
    }

    public Path getConnectionDirectory() {
        return directory;
    }

    /** The full definition, loaded on first call; null when the folder no longer holds one. */
    public synchronized ConnectionDefinition getConnectionDefinition() {
        // Synchronized, so concurrent callers load the definition once. A null result is not kept,
        // so every later call tries the folder again.
        if (definition == null) {
            definition = ConnectionDefinition.createConnectionDefinition(directory);
        }
        return definition;
    }

    @Override
    public String toString() {
        return name;
    }
}
