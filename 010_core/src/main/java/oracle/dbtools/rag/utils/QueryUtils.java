package oracle.dbtools.rag.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// <p> Queries on vector tables
///
/// A vector table holds ```ID```, ```EMBEDDING```, ```TEXT``` and ```METADATA``` (JSON text)
/// columns; the table-level annotations written when it was created (```purpose```,
/// ```model_fingerprint```, ```vector_dimension``` ...) are read from
/// ```USER_ANNOTATIONS_USAGE```.
public final class QueryUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String VECTOR_TABLES =
            "SELECT DISTINCT TABLE_NAME FROM USER_TAB_COLUMNS WHERE COLUMN_NAME = 'EMBEDDING'"
            + " AND TABLE_NAME IN (SELECT TABLE_NAME FROM USER_TAB_COLUMNS WHERE COLUMN_NAME = 'METADATA')"
            + " ORDER BY TABLE_NAME";

    private static final String TABLE_ANNOTATIONS =
            "SELECT OBJECT_NAME, ANNOTATION_NAME, ANNOTATION_VALUE FROM USER_ANNOTATIONS_USAGE"
            + " WHERE OBJECT_TYPE = 'TABLE' AND COLUMN_NAME IS NULL ORDER BY OBJECT_NAME, ANNOTATION_NAME";

    private QueryUtils() {}

    /// The table name as the dictionary holds it: upper case unless given in double quotes.
    public static String dictionaryName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\"")) {
            return n.substring(1, n.length() - 1);
        }
        return n.toUpperCase(Locale.ROOT);
    }

    /// The name quoted for use in SQL text.
    public static String quotedName(String name) {
        return "\"" + dictionaryName(name).replace("\"", "\"\"") + "\"";
    }

    /// Number of vectors in the table that came from a file with this content hash; 0 when the
    /// table does not exist yet.
    public static int getVectorCountByFileHash(Connection conn, String tableName, String fileHash) throws SQLException {
        if (!tableExists(conn, tableName)) {
            return 0;
        }
        String sql = "SELECT METADATA FROM " + quotedName(tableName) + " WHERE METADATA LIKE ?";
        int count = 0;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, "%" + fileHash + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String json = rs.getString(1);
                    try {
                        if (json != null && fileHash.equals(MAPPER.readTree(json).path("file_hash").asText(null))) {
                            count++;
                        }
                    } catch (java.io.IOException e) {
                        // a row whose metadata is not JSON matches nothing
                    }
                }
            }
        }
        return count;
    }

    /// The ```model_fingerprint``` annotation of the table, or null.
    public static String getModelFingerprint(Connection conn, String tableName) throws SQLException {
        Map<String, String> annotations = listTableAnnotations(conn).get(dictionaryName(tableName));
        if (annotations == null) {
            return null;
        }
        for (Map.Entry<String, String> e : annotations.entrySet()) {
            if (e.getKey().equalsIgnoreCase("model_fingerprint")) {
                return e.getValue();
            }
        }
        return null;
    }

    /// The names of the vector tables of the current schema.
    public static List<String> getVectorTableNames(Connection conn) throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(VECTOR_TABLES); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    /// ```{"vector_tables":[{"table_name":..,"annotations":{name:value,..}},..]}``` for every
    /// vector table of the current schema.
    public static String listVectorTables(Connection conn) throws SQLException {
        Map<String, Map<String, String>> annotations = listTableAnnotations(conn);
        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode tables = root.putArray("vector_tables");
        for (String table : getVectorTableNames(conn)) {
            ObjectNode t = tables.addObject();
            t.put("table_name", table);
            ObjectNode a = t.putObject("annotations");
            annotations.getOrDefault(table, Map.of()).forEach(a::put);
        }
        try {
            return MAPPER.writeValueAsString(root);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private static Map<String, Map<String, String>> listTableAnnotations(Connection conn) throws SQLException {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if (!dictionaryViewExists(conn, "USER_ANNOTATIONS_USAGE") && !tableExists(conn, "USER_ANNOTATIONS_USAGE")) {
            return result;
        }
        try (PreparedStatement ps = conn.prepareStatement(TABLE_ANNOTATIONS); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.computeIfAbsent(rs.getString(1), k -> new LinkedHashMap<>())
                        .put(rs.getString(2), rs.getString(3));
            }
        }
        return result;
    }

    private static boolean dictionaryViewExists(Connection conn, String viewName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM ALL_VIEWS WHERE OWNER = 'SYS' AND VIEW_NAME = ?")) {
            ps.setString(1, viewName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /// Whether a table or view of this name is visible in the current schema.
    public static boolean tableExists(Connection conn, String tableName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM USER_OBJECTS WHERE OBJECT_NAME = ? AND OBJECT_TYPE IN ('TABLE', 'VIEW')")) {
            ps.setString(1, dictionaryName(tableName));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }
}
