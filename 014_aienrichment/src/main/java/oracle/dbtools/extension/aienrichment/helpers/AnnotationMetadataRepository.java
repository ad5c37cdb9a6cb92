/*
 * Reads table, column and annotation metadata over a JDBC connection. Every query is looked up by
 * id through prepare and run once, and its first column or named columns are collected. Statements
 * and result sets are closed by try-with-resources in each method, while the connection remains
 * the caller's. listTopTables and loadReportData build on listUserTables. loadReportData also
 * calls listColumns once per table and then listAllTableAndColumnAnnotations. All members are
 * static, and any SQLException goes to the caller.
 */
package oracle.dbtools.extension.aienrichment.helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.extension.aienrichment.helpers.report.AnnotationReportData;
import oracle.dbtools.extension.aienrichment.helpers.report.AnnotationReportRow;
import oracle.dbtools.extension.aienrichment.util.AutoAnnotateUtils;

public final class AnnotationMetadataRepository {
    /**
     * The upper bound applied last in calculateTopTableLimit.
     */
    public static final int TOP_TABLE_MAX = 30;

    /**
     * Private so that the class is used only through its static methods.
     */
    private AnnotationMetadataRepository() {
    }

    public static List<String> listUserTables(Connection conn) throws SQLException {
        List<String> tables = new ArrayList<String>();
        try (PreparedStatement ps = prepare(conn, "autoAnnotateListUserTables");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    public static List<String> listTopTables(Connection conn) throws SQLException {
        List<String> allTables = listUserTables(conn);
        // The limit is zero only when there are no user tables, and in that case the second query
        // is skipped.
        int limit = calculateTopTableLimit(allTables.size());
        if (limit == 0) {
            return Collections.emptyList();
        }

        List<String> topTables = new ArrayList<String>();
        try (PreparedStatement ps = prepare(conn, "autoAnnotateListTopTables");
             ResultSet rs = ps.executeQuery()) {
            // rs.next() runs before the size check, so the loop stops once limit names are kept;
            // which tables count as top depends on the row order of the query.
            while (rs.next() && topTables.size() < limit) {
                topTables.add(rs.getString(1));
            }
        }
        return topTables;
    }

    public static int calculateTopTableLimit(int totalTables) {
        // 15 percent of the tables rounded up, raised to at least 5 but never above the table
        // count, then capped at 30; for example 3 tables gives 1 then 3, 10 gives 2 then 5, and
        // 400 gives 60 then 30.
        int limit = (int) Math.ceil(totalTables * 0.15);
        if (limit < 5) {
            limit = Math.min(5, totalTables);
        }
        if (limit > TOP_TABLE_MAX) {
            limit = TOP_TABLE_MAX;
        }
        return limit;
    }

    public static List<String> listTablesByLikeFilter(Connection conn, String likePattern) throws SQLException {
        List<String> tables = new ArrayList<String>();
        try (PreparedStatement ps = prepare(conn, "autoAnnotateListTablesByLikeFilter")) {
            // The pattern is bound as given, unlike the table names in the methods below, which
            // are trimmed first.
            ps.setString(1, likePattern);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
        }
        return tables;
    }

    public static boolean tableExists(Connection conn, String tableName) throws SQLException {
        try (PreparedStatement ps = prepare(conn, "autoAnnotateTableExists")) {
            ps.setString(1, trim(tableName));
            try (ResultSet rs = ps.executeQuery()) {
                // Reads column 1 of the first row as a count and returns true when it is above
                // zero; tableHasDescription below works the same way.
                rs.next();
                return rs.getInt(1) > 0;
            }
        }
    }

    public static boolean tableHasDescription(Connection conn, String tableName) throws SQLException {
        try (PreparedStatement ps = prepare(conn, "autoAnnotateTableHasDescription")) {
            ps.setString(1, trim(tableName));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1) > 0;
            }
        }
    }

    public static Set<String> columnsWithDescription(Connection conn, String tableName) throws SQLException {
        // A LinkedHashSet keeps the query's order and drops names that become equal after
        // trimming; listColumns below keeps duplicates in a List.
        Set<String> columns = new LinkedHashSet<String>();
        try (PreparedStatement ps = prepare(conn, "autoAnnotateColumnsWithDescription")) {
            ps.setString(1, trim(tableName));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(trim(rs.getString(1)));
                }
            }
        }
        return columns;
    }

    public static List<String> listColumns(Connection conn, String tableName) throws SQLException {
        List<String> columns = new ArrayList<String>();
        try (PreparedStatement ps = prepare(conn, "autoAnnotateListColumns")) {
            ps.setString(1, trim(tableName));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(trim(rs.getString(1)));
                }
            }
        }
        return columns;
    }

    public static List<AnnotationReportRow> listAllTableAndColumnAnnotations(Connection conn) throws SQLException {
        List<AnnotationReportRow> rows = new ArrayList<AnnotationReportRow>();
        try (PreparedStatement ps = prepare(conn, "autoAnnotateListAllTableAndColumnAnnotations");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Columns are read by label; only the two name values are trimmed, and a null
                // column_name stays null.
                rows.add(new AnnotationReportRow(
                        trim(rs.getString("object_name")),
                        trim(rs.getString("column_name")),
                        rs.getString("annotation_type"),
                        rs.getString("annotation_name"),
                        rs.getString("annotation_value")
                ));
            }
        }
        return rows;
    }

    public static AnnotationReportData loadReportData(Connection conn) throws SQLException {
        List<String> tableNames = listUserTables(conn);
        // A LinkedHashMap keeps the tableNames order; a repeated table name would replace its
        // earlier entry.
        Map<String, List<String>> columnsByTable = new LinkedHashMap<String, List<String>>();
        for (String tableName : tableNames) {
            // This runs one column query per table, so the number of queries grows with the number
            // of tables.
            columnsByTable.put(tableName, listColumns(conn, tableName));
        }
        return new AnnotationReportData(tableNames, columnsByTable, listAllTableAndColumnAnnotations(conn));
    }

    private static PreparedStatement prepare(Connection conn, String queryId) throws SQLException {
        // The SQL text is chosen by query id and connection; the returned statement must be closed
        // by the caller.
        return conn.prepareStatement(AutoAnnotateUtils.getQueries().getQuery(queryId, conn).getSql());
    }

    static String trim(String value) {
        // Null passes through, so nullable columns can be trimmed without a separate check.
        return value == null ? null : value.trim();
    }
}
