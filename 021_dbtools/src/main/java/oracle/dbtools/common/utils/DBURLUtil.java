package oracle.dbtools.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URLs naming database objects: {@code <protocol>:/<connection>/<schema>/<type>[/<name>[/<child>]]},
 * each part URL-encoded, with an optional {@code ?catalog=<catalog>} query. A URL that stops after
 * the type names a folder of objects of that type.
 */
public final class DBURLUtil {
    private DBURLUtil() {
    }

    /** The parts of an object URL; absent parts are null. */
    public static final class ParsedURL {
        private final String connectionName;
        private final String schema;
        private final String objectType;
        private final String objectName;
        private final String childName;
        private final String catalog;

        ParsedURL(String connectionName, String schema, String objectType, String objectName, String childName,
                String catalog) {
            this.connectionName = connectionName;
            this.schema = schema;
            this.objectType = objectType;
            this.objectName = objectName;
            this.childName = childName;
            this.catalog = catalog;
        }

        public String getConnectionName() {
            return connectionName;
        }

        public String getSchema() {
            return schema;
        }

        public String getObjectType() {
            return objectType;
        }

        public String getObjectName() {
            return objectName;
        }

        public String getChildName() {
            return childName;
        }

        public String getCatalog() {
            return catalog;
        }
    }

    /** Splits an object URL into its parts; a null URL gives all parts null. */
    public static ParsedURL getParsedURL(URL url) {
        if (url == null) {
            return new ParsedURL(null, null, null, null, null, null);
        }
        String path = url.getPath();
        if (path == null || path.isEmpty()) {
            // opaque form "proto:conn/schema/..." keeps everything in the file part
            String s = url.toString();
            // The first colon ends the protocol. Any query is cut off so it never becomes part of
            // the path.
            int colon = s.indexOf(':');
            path = colon >= 0 ? s.substring(colon + 1) : s;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
        }
        // Leading slashes are dropped first, so "/c/s" and "c/s" split alike. A limit of -1 keeps
        // trailing empty parts, which part() turns into null, e.g. "/c/s/TABLE/" gives c, s, TABLE
        // and a null name.
        String[] parts = path.replaceFirst("^/+", "").split("/", -1); //$NON-NLS-1$ //$NON-NLS-2$
        String catalog = null;
        String query = url.getQuery();
        if (query != null) {
            // Only catalog is read, and a later catalog= wins over an earlier one.
            for (String kv : query.split("&")) { //$NON-NLS-1$
                if (kv.startsWith("catalog=")) { //$NON-NLS-1$
                    catalog = decode(kv.substring("catalog=".length())); //$NON-NLS-1$
                }
            }
        }
        return new ParsedURL(part(parts, 0), part(parts, 1), part(parts, 2), part(parts, 3), part(parts, 4), catalog);
    }

    /** Builds the path part of an object URL from its parts (nulls end the path). */
    public static String buildPath(String connectionName, String schema, String objectType, String objectName) {
        // Each part gets a leading slash. The first null ends the path, so later parts are dropped
        // even when set, e.g. (c, s, null, n) gives "/c/s".
        StringBuilder sb = new StringBuilder();
        for (String p : new String[] { connectionName, schema, objectType, objectName }) {
            if (p == null) {
                break;
            }
            sb.append('/').append(encode(p));
        }
        return sb.toString();
    }

    private static String part(String[] parts, int i) {
        // A missing or empty part reads as null.
        return i < parts.length && !parts[i].isEmpty() ? decode(parts[i]) : null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            // URLEncoder writes a space as '+', and URLDecoder reads '+' back as a space, so parts
            // round-trip through buildPath and getParsedURL.
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
