/*
 * Keeps a tree of connection folders loaded from a FolderSerializer in step with the stored
 * connections. Three pieces of state work together: the root folder tree, a map from stored
 * connection names to their identifiers, and a registry of every identifier placed in the tree,
 * which keeps each connection in at most one spot. Each change edits the in-memory tree and then
 * persists the whole root, and connection changes also update ConnectionStorage and the registry.
 * Paths are resolved against the root through FolderUtils and PathsUtils.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect.save;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.connections.ConnectionsResources;
import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.api.Connections;
import oracle.dbtools.core.connections.folder.Folder;
import oracle.dbtools.core.connections.folder.FolderOperationException;
import oracle.dbtools.core.connections.folder.utils.FolderUtils;
import oracle.dbtools.core.connections.folder.utils.PathsUtils;
import oracle.dbtools.core.connections.storage.ConnectionReference;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.NoSuchConnectionFolderException;

public class ConnectionsFolderManager {
    private final FolderSerializer serializer;
    private final Folder rootFolder;
    /**
     * Connection name to stored identifier; rebuilt from ConnectionStorage by
     * loadStoreConnections.
     */
    private final Map<String, Connections.Identifier> identifiers = new ConcurrentHashMap<>();
    /**
     * Identifiers currently placed in the tree; a failed add means the identifier is a duplicate.
     */
    private final Set<Connections.Identifier> connectionsRegistry = ConcurrentHashMap.newKeySet();

    public ConnectionsFolderManager() {
        this(FolderSerializer.create());
    }

    /**
     * The tree is checked for duplicate identifiers before the name map is loaded, so a tree that
     * lists one connection twice makes construction fail.
     */
    public ConnectionsFolderManager(FolderSerializer serializer) {
        this.serializer = serializer;
        rootFolder = this.serializer.getRootFolder();
        validateConnectionsUniqueness(rootFolder);
        loadStoreConnections();
    }

    /**
     * Walks the tree depth first, registering each connection identifier, and throws on the first
     * one already seen.
     */
    private void validateConnectionsUniqueness(Folder root) throws FolderOperationException {
        final List<Connections.Identifier> connections = root.getConnections();
        for (Connections.Identifier connection : connections) {
            if (!connectionsRegistry.add(connection)) {
                throw new FolderOperationException(ConnectionsResources.getString("DUPLICATED_CONNECTION_NAME"));
            }
        }
        for (Folder subFolder : root.getSubFolders().values()) {
            validateConnectionsUniqueness(subFolder);
        }
    }

    /**
     * Clears the map first so connections deleted from storage disappear from it; for a name
     * stored twice, the last directory listed wins.
     */
    private void loadStoreConnections() {
        identifiers.clear();
        ConnectionStorage.instance().listConnectionDirectories().forEach( dir -> {
            final ConnectionReference def = ConnectionStorage.instance().loadConnectionReference(dir);
            identifiers.put(def.getConnectionName(), def.getConnectionIdentifier());
        });
    }

    /**
     * Blank or null names are ignored. A name not found in storage gets an identifier created from
     * the name itself.
     */
    public void addConnection(String path, String connName) throws FolderOperationException {
        if (connName == null || connName.isBlank()) {
            return;
        }
        final Connections.Identifier identifier = identifiers.getOrDefault(connName, ConnectionIdentifiers.createIdentifier(connName));

        // Registration happens before the folder lookup and persist; if either of those fails
        // the identifier is removed from the registry again.
        if (!connectionsRegistry.add(identifier)) {
            throw new IllegalArgumentException(ConnectionsResources.getString("DUPLICATED_CONNECTION_NAME"));
        }

        try {
            // A missing folder is created, and persisted, by addFolder before the connection is
            // added.
            final Folder folder = FolderUtils.findFolder(rootFolder, path).orElseGet(() -> {
                return addFolder(path);
            });
            folder.addConnection(identifier);
            serializer.persist(rootFolder);
        } catch (RuntimeException e) {
            connectionsRegistry.remove(identifier);
            throw e;
        }
    }

    public void moveConnection(String connName, String destFolderPath) throws FolderOperationException {
        // The destination is resolved first, so a missing destination fails before the tree is
        // touched. The registry is not changed because the identifier stays in the tree.
        final Folder destFolder = findOrElseThrowNotuchFolder(rootFolder, destFolderPath);
        final Connections.Identifier identifier = identifiers.getOrDefault(connName, ConnectionIdentifiers.createIdentifier(connName));

        final Folder sourceFolder = FolderUtils.findFolderByConnection(rootFolder, identifier)
                .orElseThrow(() -> new NoSuchConnectionFolderException(oracle.dbtools.core.connections.ConnectionsResources.format("NO_SUCH_CONNECTION", connName)));
        // The identifier is added to the destination before it is removed from the source, then
        // the tree is persisted.
        destFolder.addConnection(identifier);
        sourceFolder.deleteConnection(identifier);
        serializer.persist(rootFolder);
    }

    /**
     * The new name's identifier is reserved in the registry before storage is renamed, and
     * released if the storage rename fails. The name map is then reloaded so the new name resolves
     * to the identifier storage now holds, which replaces the old one in the same folder.
     */
    public void renameConnection(String oldName, String newName) throws FolderOperationException {
        final Connections.Identifier oldIdentifier = identifiers.getOrDefault(oldName, ConnectionIdentifiers.createIdentifier(oldName));

        final Connections.Identifier newNameIdentifier = ConnectionIdentifiers.createIdentifier(newName);
        // Rejects a new name already present in storage or already reserved in the registry.
        if (identifiers.containsKey(newName) || !connectionsRegistry.add(newNameIdentifier)) {
            throw new IllegalArgumentException(oracle.dbtools.core.connections.ConnectionsResources.format("CONNECTION_NAME_ALREADY_EXISTS", newName));
        }

        try {
            ConnectionStorage.instance().renameConnection(oldName, newName);
        } catch (RuntimeException e) {
            connectionsRegistry.remove(newNameIdentifier);
            throw e;
        }
        loadStoreConnections();

        final Connections.Identifier newIdentifier = identifiers.getOrDefault(newName, ConnectionIdentifiers.createIdentifier(newName));
        final Folder connectionFolder = FolderUtils.findFolderByConnection(rootFolder, oldIdentifier)
                .orElseThrow(() -> new NoSuchConnectionFolderException(oracle.dbtools.core.connections.ConnectionsResources.format("NO_SUCH_CONNECTION", oldName)));
        connectionFolder.deleteConnection(oldIdentifier);
        connectionFolder.addConnection(newIdentifier);
        connectionsRegistry.remove(oldIdentifier);
        serializer.persist(rootFolder);
    }

    public void deleteConnection(String connName) {
        final Connections.Identifier identifier = identifiers.getOrDefault(connName, ConnectionIdentifiers.createIdentifier(connName));
        // The folder is looked up before storage is deleted, so an unknown connection throws and
        // nothing changes.
        final Folder connectionFolder = FolderUtils.findFolderByConnection(rootFolder, identifier).orElseThrow(() -> new NoSuchConnectionFolderException(oracle.dbtools.core.connections.ConnectionsResources.format("NO_SUCH_CONNECTION", connName)));
        ConnectionStorage.instance().deleteConnection(connName);
        connectionsRegistry.remove(identifier);
        connectionFolder.deleteConnection(identifier);
        serializer.persist(rootFolder);
    }

    // create folder with empty subfolders and empty connection names
    public Folder addFolder(String path) {

        String pathSegments[] = PathsUtils.getPathSegments(path);
        Folder currentFolder = rootFolder;

        if(PathsUtils.isRoot(path)) {
            throw new FolderOperationException(oracle.dbtools.core.connections.ConnectionsResources.format("CANT_PERFORM_THIS_ACTION_ON_ROOT", path, path));
        }

        for (int i = 0; i < pathSegments.length; i++) {
            String current = pathSegments[i];
            if (FolderUtils.isNotValidName(current)) {
                throw new FolderOperationException(oracle.dbtools.core.connections.ConnectionsResources.format("INVALID_FOLDER_NAME", current));
            }
            final boolean isLast = i == pathSegments.length -1;

            if (isLast && currentFolder.getSubFolder(current) != null) {
                throw new FolderOperationException(oracle.dbtools.core.connections.ConnectionsResources.format("FOLDER_ALREADY_EXISTS", current, PathsUtils.getParentPath(path)));
            }
            // computeIfAbsent reuses an existing intermediate folder and creates a missing one.
            currentFolder = currentFolder.getSubFolders().computeIfAbsent(current, fn -> Folder.builder(fn).build());
        }
        serializer.persist(rootFolder);
        return currentFolder;
    }

    public void moveFolder(String srcPath, String destPath) throws FolderOperationException {
        final Folder srcFolder = findOrElseThrowNotuchFolder(rootFolder, srcPath);
        final Folder destFolder = findOrElseThrowNotuchFolder(rootFolder, destPath);
        // Identity search from the source downward stops a folder from being moved into itself or
        // any of its descendants, which would cut it off from the root.
        if (containsFolder(srcFolder, destFolder)) {
            throw new FolderOperationException("Cannot move a folder into itself or one of its subfolders");
        }

        final String srcFolderName = PathsUtils.getLastElement(srcPath);
        if (destFolder.getSubFolder(srcFolderName) != null) {
            throw new FolderOperationException(oracle.dbtools.core.connections.ConnectionsResources.format("FOLDER_ALREADY_EXISTS", srcFolderName, destPath));
        }

        // Adds the folder under the destination before removing it from its old parent, then
        // persists.
        destFolder.addSubFolder(srcFolder);
        final Folder srcParentFolder = findOrElseThrowNotuchFolder(rootFolder, PathsUtils.getParentPath(srcPath));
        srcParentFolder.deleteSubFolder(srcFolder);
        serializer.persist(rootFolder);
    }

    public void deleteFolder(String path, boolean forceDelete) {
        final String folderName = PathsUtils.getLastElement(path);
        // Checks the last path element, so deleting the root is refused before any lookup.
        if (PathsUtils.isRoot(folderName)) {
            throw new FolderOperationException(oracle.dbtools.core.connections.ConnectionsResources.format("CANT_PERFORM_THIS_ACTION_ON_ROOT", "delete"));
        }
        final String parentPath = PathsUtils.getParentPath(path);
        final Folder parentFolder = findOrElseThrowNotuchFolder(rootFolder, parentPath);
        final Folder folderToBeDeleted = parentFolder.getSubFolder(folderName);

        // notNullOrEmpty is false for null, so a missing folder falls through to the
        // NO_SUCH_FOLDER branch. A non-empty folder needs forceDelete.
        if (notNullOrEmpty(folderToBeDeleted) && !forceDelete) {
            throw new FolderOperationException(oracle.dbtools.core.connections.ConnectionsResources.getString("FOLDER_NOT_EMPTY"));
        } else if (folderToBeDeleted == null) {
            throw new FolderOperationException(oracle.dbtools.core.connections.ConnectionsResources.format("NO_SUCH_FOLDER", path));
        }
        // delete any of folder connections
        final Set<String> connectionsToBeDeleted = folderToBeDeleted.getAllNestedConnections();
        // Stored directories whose names match nested connection entries are loaded and deleted by
        // their connection name. Their identifiers are then removed from the registry.
        ConnectionStorage.instance().listConnectionDirectories()
                .stream()
                .filter(connectionsToBeDeleted::contains)
                .map(ConnectionStorage.instance()::loadConnectionReference)
                .map(ConnectionReference::getConnectionName)
                .forEach(ConnectionStorage.instance()::deleteConnection);
        // Registry entries are matched by identifier string against the nested connection names.
        connectionsRegistry.removeIf(id -> connectionsToBeDeleted.contains(id.toString()));
        // The folder is detached from its parent only after storage and the registry are cleared,
        // then the tree is persisted.
        parentFolder.deleteSubFolder(folderToBeDeleted);
        serializer.persist(rootFolder);
    }

    /**
     * Rebuilds the folder under the new name with the same subfolders and connections and swaps it
     * into the parent. The registry is unchanged because no connection moves.
     */
    public void renameFolder(String folderPath, String newName) throws FolderOperationException {
        if (FolderUtils.isNotValidName(newName)) {
            throw new FolderOperationException(oracle.dbtools.core.connections.ConnectionsResources.format("INVALID_FOLDER_NAME", newName));
        }
        final String oldFolderName = PathsUtils.getLastElement(folderPath);
        final String parentFolderPath = PathsUtils.getParentPath(folderPath);
        final Folder parentFolder = findOrElseThrowNotuchFolder(rootFolder, parentFolderPath);
        final Folder oldFolder = findOrElseThrowNotuchFolder(parentFolder, oldFolderName);

        if (parentFolder.getSubFolder(newName) !=null)  {
            throw new FolderOperationException(oracle.dbtools.core.connections.ConnectionsResources.format("FOLDER_ALREADY_EXISTS", newName, parentFolderPath));
        }

        final Folder newFolder = Folder.builder(newName)
                .subFolders(oldFolder.getSubFolders())
                .connections(oldFolder.getConnections())
                .build();
        parentFolder.deleteSubFolder(oldFolder);
        parentFolder.addSubFolder(newFolder);
        serializer.persist(rootFolder);
    }

    public Folder getRootFolder() {
        return rootFolder;
    }

    /**
     * Returns null for a name not present in storage.
     */
    public String getConnectionIdentifier(String connectionName) {
        final Connections.Identifier identifier = identifiers.get(connectionName);
        return identifier == null ? null : identifier.toString();
    }

    public Folder getFolder(String path) {
        return FolderUtils.findFolder(rootFolder, path).orElse(null);
    }

    /**
     * Returns null when the name is unknown, when its connection is not in the tree, or when it
     * sits directly in the root; otherwise it returns the normalized folder path.
     */
    public String getConnectionFolderPath(String connectionName) {
        final Connections.Identifier identifier = identifiers.get(connectionName);
        if (identifier == null) {
            return null;
        }

        return FolderUtils.findConnectionPath(rootFolder, identifier.toString())
                .filter(path -> !PathsUtils.isRoot(path))
                .map(PathsUtils::normalizeFolderPath).orElse(null);
    }

    /**
     * Resolves a path under the given folder, throwing NoSuchConnectionFolderException instead of
     * returning empty.
     */
    private Folder findOrElseThrowNotuchFolder(Folder rootFolder, String path) {
        return FolderUtils.findFolder(rootFolder, path)
                .orElseThrow(() -> new NoSuchConnectionFolderException(oracle.dbtools.core.connections.ConnectionsResources.format("NO_SUCH_FOLDER", path)));
    }

    /**
     * Depth-first search by object identity, not by name.
     */
    private boolean containsFolder(Folder folder, Folder target) {
        if (folder == target) {
            return true;
        }
        for (Folder subFolder : folder.getSubFolders().values()) {
            if (containsFolder(subFolder, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for an existing folder that holds subfolders or connections.
     */
    private boolean notNullOrEmpty(Folder folder) {
        return folder != null && (!folder.getSubFolders().isEmpty() || !folder.getConnections().isEmpty());

    }
}
