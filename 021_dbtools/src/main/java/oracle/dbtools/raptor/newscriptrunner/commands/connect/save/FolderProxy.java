/*
 * Converts between the connection Folder tree and a plain structure of names, connection strings
 * and nested entries. A FolderProxy tree, filled through its setters, turns into Folder objects
 * through toFolder, and fromFolder turns a Folder into nested maps and lists.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect.save;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.api.Connections;
import oracle.dbtools.core.connections.folder.Folder;

/**
 * Mutable holder of one folder's name, child proxies and connection strings.
 */
class FolderProxy {
    private volatile String name;
    private List<FolderProxy> folders = new ArrayList<>();
    private List<String> connections = new ArrayList<>();


    /**
     * Recursively builds child folders first and keys them by name; two children with the same
     * name make toConcurrentMap throw IllegalStateException. Each connection string becomes an
     * identifier through ConnectionIdentifiers.
     */
    public Folder toFolder() {
        final Map<String, Folder> subFolders = folders.stream().map(FolderProxy::toFolder)
                .collect(Collectors.toConcurrentMap(Folder::getName, folder -> folder));
        final List<Connections.Identifier> connIds = connections.stream()
                .map(ConnectionIdentifiers::createIdentifier)
                .collect(Collectors.toList());
        return Folder.builder(name).subFolders(subFolders).connections(connIds).build();
    }

    /**
     * Builds an insertion-ordered map with "name", "connections" and "folders" keys, recursing
     * into subfolders in the order the subfolder map iterates.
     */
    public static Map<String, Object> fromFolder(Folder folder) {
        Map<String, Object> folderMap = new LinkedHashMap<>();

        // check if it is root
        if (folder.getName() != null) {
            folderMap.put("name", folder.getName());
        }
        folderMap.put("connections", folder.getConnections().stream()
                .map(Objects::toString)
                .collect(Collectors.toUnmodifiableList()));

        if (!folder.getSubFolders().isEmpty()) {
            final List<Map<String, Object>> nestedFolderMaps = new ArrayList<>();
            for (Folder nestedFolder : folder.getSubFolders().values()) {
                nestedFolderMaps.add(fromFolder(nestedFolder));
            }
            folderMap.put("folders", nestedFolderMaps);
        } else {
            folderMap.put("folders", new ArrayList<>());
        }
        return folderMap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FolderProxy> getFolders() {
        return folders;
    }

    public void setFolders(List<FolderProxy> folders) {
        this.folders = folders;
    }

    public List<String> getConnections() {
        return connections;
    }

    public void setConnections(List<String> connections) {
        this.connections = connections;
    }
}
