// Stand-in for the maker's connection folder path helpers (oracle.dbtools.core.connections.folder.utils.PathsUtils).
package oracle.dbtools.core.connections.folder.utils;

import java.util.Arrays;

/**
 * Folder paths are slash separated from the root, e.g. {@code /work/dev}; {@code /} (or an
 * empty path) is the root. Repeated and trailing slashes are ignored.
 */
public final class PathsUtils {
    public static final String ROOT = "/";

    private PathsUtils() {
    }

    public static boolean isRoot(String path) {
        return path == null || path.trim().replace("\\", "/").replaceAll("/+", "").isEmpty();
    }

    /** The non-empty names along the path. */
    public static String[] getPathSegments(String path) {
        if (isRoot(path)) {
            return new String[0];
        }
        return Arrays.stream(path.trim().replace("\\", "/").split("/"))
                .filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }

    /** The path in the form {@code /a/b}; the root is {@code /}. */
    public static String normalizeFolderPath(String path) {
        String[] segments = getPathSegments(path);
        return segments.length == 0 ? ROOT : ROOT + String.join("/", segments);
    }

    /** The path of the folder holding the last element; the root's parent is the root. */
    public static String getParentPath(String path) {
        String[] segments = getPathSegments(path);
        if (segments.length <= 1) {
            return ROOT;
        }
        return ROOT + String.join("/", Arrays.copyOf(segments, segments.length - 1));
    }

    /** The last name on the path; the root gives {@code /}. */
    public static String getLastElement(String path) {
        String[] segments = getPathSegments(path);
        return segments.length == 0 ? ROOT : segments[segments.length - 1];
    }
}
