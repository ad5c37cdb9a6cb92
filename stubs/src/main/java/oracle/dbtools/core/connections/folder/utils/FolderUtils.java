// Stand-in for the maker's connection folder tree helpers (oracle.dbtools.core.connections.folder.utils.FolderUtils).
package oracle.dbtools.core.connections.folder.utils;

import java.util.Map;
import java.util.Optional;

import oracle.dbtools.core.connections.api.Connections;
import oracle.dbtools.core.connections.folder.Folder;

/**
 * Searches in a folder tree.
 */
public final class FolderUtils {
    private FolderUtils() {
    }

    /** The folder at the path below the given folder (the folder itself for the root path). */
    public static Optional<Folder> findFolder(Folder root, String path) {
        Folder current = root;
        for (String segment : PathsUtils.getPathSegments(path)) {
            if (current == null) {
                break;
            }
            current = current.getSubFolder(segment);
        }
        return Optional.ofNullable(current);
    }

    /** The folder that directly holds the connection. */
    public static Optional<Folder> findFolderByConnection(Folder root, Connections.Identifier identifier) {
        if (root == null || identifier == null) {
            return Optional.empty();
        }
        if (root.getConnections().contains(identifier)) {
            return Optional.of(root);
        }
        for (Folder sub : root.getSubFolders().values()) {
            Optional<Folder> found = findFolderByConnection(sub, identifier);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    /** The path ({@code /a/b}, or {@code /} for the root) of the folder holding the connection. */
    public static Optional<String> findConnectionPath(Folder root, String connection) {
        if (root == null || connection == null) {
            return Optional.empty();
        }
        return findPath(root, connection, "");
    }

    private static Optional<String> findPath(Folder folder, String connection, String path) {
        for (Connections.Identifier id : folder.getConnections()) {
            if (connection.equals(id.toString())) {
                return Optional.of(path.isEmpty() ? PathsUtils.ROOT : path);
            }
        }
        for (Map.Entry<String, Folder> e : folder.getSubFolders().entrySet()) {
            Optional<String> found = findPath(e.getValue(), connection, path + "/" + e.getKey());
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    /** True for names that cannot name a folder: empty, a dot name, or holding a separator. */
    public static boolean isNotValidName(String name) {
        if (name == null || name.isBlank()) {
            return true;
        }
        String n = name.trim();
        return n.equals(".") || n.equals("..") || n.contains("/") || n.contains("\\")
                || n.chars().anyMatch(Character::isISOControl);
    }
}
