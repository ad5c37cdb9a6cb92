// Stand-in for the maker's connection folder node (oracle.dbtools.core.connections.folder.Folder).
package oracle.dbtools.core.connections.folder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.dbtools.core.connections.api.Connections;

/**
 * A folder of saved connections: a name (null for the root), sub-folders by name and the
 * identifiers of the connections placed in it. The sub-folder map is live and sorted by name.
 */
public final class Folder {
    private final String name;
    private final Map<String, Folder> subFolders = new ConcurrentSkipListMap<>();
    private final List<Connections.Identifier> connections = new CopyOnWriteArrayList<>();

    private Folder(Builder b) {
        this.name = b.name;
        this.subFolders.putAll(b.subFolders);
        for (Connections.Identifier id : b.connections) {
            if (!this.connections.contains(id)) {
                this.connections.add(id);
            }
        }
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    /** The live map of sub-folders by name. */
    public Map<String, Folder> getSubFolders() {
        return subFolders;
    }

    public Folder getSubFolder(String folderName) {
        return folderName == null ? null : subFolders.get(folderName);
    }

    public void addSubFolder(Folder folder) {
        subFolders.put(folder.getName(), folder);
    }

    public void deleteSubFolder(Folder folder) {
        if (folder != null) {
            subFolders.remove(folder.getName(), folder);
        }
    }

    /** The connections placed directly in this folder (read only). */
    public List<Connections.Identifier> getConnections() {
        return Collections.unmodifiableList(connections);
    }

    public void addConnection(Connections.Identifier identifier) {
        if (identifier != null && !connections.contains(identifier)) {
            connections.add(identifier);
        }
    }

    public void deleteConnection(Connections.Identifier identifier) {
        connections.remove(identifier);
    }

    /** The string forms of the connections in this folder and every folder below it. */
    public Set<String> getAllNestedConnections() {
        Set<String> all = new LinkedHashSet<>();
        collect(this, all);
        return all;
    }

    private static void collect(Folder f, Set<String> into) {
        for (Connections.Identifier id : f.connections) {
            into.add(id.toString());
        }
        for (Folder sub : f.subFolders.values()) {
            collect(sub, into);
        }
    }

    @Override
    public String toString() {
        return name == null ? "/" : name;
    }

    public static final class Builder {
        private final String name;
        private Map<String, Folder> subFolders = Collections.emptyMap();
        private List<Connections.Identifier> connections = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder subFolders(Map<String, Folder> subFolders) {
            this.subFolders = subFolders == null ? Collections.emptyMap() : subFolders;
            return this;
        }

        public Builder connections(List<Connections.Identifier> connections) {
            this.connections = connections == null ? new ArrayList<>() : connections;
            return this;
        }

        public Folder build() {
            return new Folder(this);
        }
    }
}
