// Stand-in for the vector-store module's dev.langchain4j.store.embedding.oracle.vecdb.OracleVecDbEmbeddingStore,
// which no served langchain4j-oracle version has: embeddings stored and searched through plain JDBC.
package dev.langchain4j.store.embedding.oracle.vecdb;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.RelevanceScore;
import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.oracle.CreateOption;
import dev.langchain4j.store.embedding.oracle.vecdb.enums.VecDbDistanceMetric;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * An embedding store in one table (ID, EMBEDDING as the text of a float array, TEXT, METADATA as
 * JSON text). A table created by the store gets its comment and its annotations, kept in
 * USER_ANNOTATIONS_USAGE (created as a table where the database has no such view). Searches
 * read the rows that pass the filter and rank them by the index's distance metric (cosine
 * unless an index says otherwise). Each call takes a connection from the data source and closes
 * it when done.
 */
public final class OracleVecDbEmbeddingStore implements EmbeddingStore<TextSegment> {
    /**
     * The shared mapper writes segment metadata as JSON text, and `MAP_TYPE` reads that text back
     * as a string-keyed map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final DataSource dataSource;
    private final String tableName;
    /**
     * The dictionary name in double quotes with any embedded quote doubled; every statement uses
     * this form, so the stored name's exact case is kept.
     */
    private final String quotedTable;
    private final VecDbDistanceMetric metric;

    /**
     * Validates the builder, derives the names and metric, then uses one connection to bring the
     * table in line with the create option. CREATE_OR_REPLACE drops an existing table and its
     * annotation rows and recreates it. CREATE_NONE throws when the table is missing. Any other
     * option creates the table only when it is missing.
     */
    private OracleVecDbEmbeddingStore(Builder b) throws SQLException {
        if (b.dataSource == null) {
            throw new IllegalArgumentException("dataSource is required");
        }
        VecDbEmbeddingTable table = b.table;
        if (table == null) {
            throw new IllegalArgumentException("embeddingTable is required");
        }
        this.dataSource = b.dataSource;
        this.tableName = dictionaryName(table.getName());
        this.quotedTable = "\"" + tableName.replace("\"", "\"\"") + "\"";
        // A missing index, or an index without a metric, gives COSINE.
        this.metric = b.index == null || b.index.getDistanceMetric() == null
                ? VecDbDistanceMetric.COSINE : b.index.getDistanceMetric();
        try (Connection conn = dataSource.getConnection()) {
            boolean exists = tableExists(conn, tableName);
            CreateOption option = table.getCreateOption() == null ? CreateOption.CREATE_NONE : table.getCreateOption();
            if (exists && option == CreateOption.CREATE_OR_REPLACE) {
                try (Statement st = conn.createStatement()) {
                    st.execute("DROP TABLE " + quotedTable);
                }
                // Annotation rows live outside the dropped table, so without this delete the
                // recreated table would gain a second set of rows for the same name.
                deleteAnnotations(conn);
                exists = false;
            }
            if (!exists) {
                if (option == CreateOption.CREATE_NONE) {
                    throw new IllegalStateException("The embedding table " + tableName + " does not exist");
                }
                create(conn, table);
            }
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Creates the four-column table, with the vector kept as bracketed text in a CLOB. Single
     * quotes in the comment are doubled because it is spliced into the statement as a literal.
     */
    private void create(Connection conn, VecDbEmbeddingTable table) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE " + quotedTable + " (ID VARCHAR2(36) PRIMARY KEY, EMBEDDING CLOB,"
                    + " TEXT CLOB, METADATA CLOB)");
            if (table.getComment() != null) {
                st.execute("COMMENT ON TABLE " + quotedTable + " IS '" + table.getComment().replace("'", "''") + "'");
            }
        }
        // Assumes `getAnnotations()` is never null. The annotation table is made only when there
        // is something to write, and all annotations go in one batch.
        if (!table.getAnnotations().isEmpty()) {
            ensureAnnotationsTable(conn);
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO USER_ANNOTATIONS_USAGE"
                    + " (OBJECT_NAME, OBJECT_TYPE, COLUMN_NAME, ANNOTATION_NAME, ANNOTATION_VALUE) VALUES (?, 'TABLE', NULL, ?, ?)")) {
                for (Map.Entry<String, String> a : table.getAnnotations().entrySet()) {
                    ps.setString(1, tableName);
                    ps.setString(2, a.getKey());
                    ps.setString(3, a.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }
        // Needed because `Connection.commit` throws in auto-commit mode, while without auto-commit
        // the annotation rows would otherwise stay uncommitted when the connection closes.
        commitUnlessAutoCommit(conn);
    }

    /** Creates USER_ANNOTATIONS_USAGE as a plain table when the database has no such object. */
    static void ensureAnnotationsTable(Connection conn) throws SQLException {
        // `tableExists` passes null table types to `getTables`, so a dictionary view of this name
        // also counts and nothing is created.
        if (tableExists(conn, "USER_ANNOTATIONS_USAGE")) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS USER_ANNOTATIONS_USAGE (OBJECT_NAME VARCHAR2(128),"
                    + " OBJECT_TYPE VARCHAR2(23), COLUMN_NAME VARCHAR2(128), DOMAIN_NAME VARCHAR2(128),"
                    + " DOMAIN_OWNER VARCHAR2(128), ANNOTATION_NAME VARCHAR2(1024), ANNOTATION_VALUE VARCHAR2(4000))");
        }
    }

    /**
     * Does nothing when the annotation table is absent; otherwise it removes only this table's
     * TABLE-level rows.
     */
    private void deleteAnnotations(Connection conn) throws SQLException {
        if (!tableExists(conn, "USER_ANNOTATIONS_USAGE")) {
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM USER_ANNOTATIONS_USAGE WHERE OBJECT_NAME = ? AND OBJECT_TYPE = 'TABLE'")) {
            ps.setString(1, tableName);
            ps.executeUpdate();
        }
    }

    private static void commitUnlessAutoCommit(Connection conn) throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    /**
     * Looks in the connection's current schema and compares the name exactly as given, so it must
     * already be in dictionary case; `tableName` and the upper-case literal both are.
     */
    private static boolean tableExists(Connection conn, String name) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        String schema = conn.getSchema();
        try (ResultSet rs = md.getTables(null, schema, name, null)) {
            if (rs.next()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unquoted name is trimmed and upper-cased (` docs ` becomes DOCS). A quoted one loses only
     * its quotes and keeps its case (`"Docs"` becomes Docs). A lone `"` is not treated as quoted.
     */
    private static String dictionaryName(String name) {
        String n = name.trim();
        if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\"")) {
            return n.substring(1, n.length() - 1);
        }
        return n.toUpperCase(Locale.ROOT);
    }

    @Override
    public String add(Embedding embedding) {
        // A random UUID string is 36 characters long, exactly the width of the ID column.
        String id = UUID.randomUUID().toString();
        add(id, embedding);
        return id;
    }

    @Override
    public void add(String id, Embedding embedding) {
        // No segment is passed, so TEXT and METADATA are stored as NULL.
        addAll(List.of(id), List.of(embedding), null);
    }

    @Override
    public String add(Embedding embedding, TextSegment segment) {
        String id = UUID.randomUUID().toString();
        addAll(List.of(id), List.of(embedding), List.of(segment));
        return id;
    }

    @Override
    public List<String> addAll(List<Embedding> embeddings) {
        List<String> ids = generateIds(embeddings.size());
        addAll(ids, embeddings, null);
        return ids;
    }

    @Override
    public List<String> addAll(List<Embedding> embeddings, List<TextSegment> segments) {
        // The returned ids line up by index with the embeddings, because `addAll` binds position i
        // of each list to the same row.
        List<String> ids = generateIds(embeddings.size());
        addAll(ids, embeddings, segments);
        return ids;
    }

    @Override
    public void addAll(List<String> ids, List<Embedding> embeddings, List<TextSegment> segments) {
        // `segments` may be null but the other two lists may not. For example, 3 ids with 2
        // embeddings throws before any connection is opened.
        if (ids.size() != embeddings.size() || (segments != null && segments.size() != embeddings.size())) {
            throw new IllegalArgumentException("ids, embeddings and segments must be of one size");
        }
        if (ids.isEmpty()) {
            return;
        }
        // All rows go in one batch and one commit, so on a connection without auto-commit they are
        // stored together or not at all.
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement("INSERT INTO " + quotedTable
                        + " (ID, EMBEDDING, TEXT, METADATA) VALUES (?, ?, ?, ?)")) {
            for (int i = 0; i < ids.size(); i++) {
                TextSegment segment = segments == null ? null : segments.get(i);
                ps.setString(1, ids.get(i));
                ps.setString(2, vectorText(embeddings.get(i).vector()));
                ps.setString(3, segment == null ? null : segment.text());
                // A null segment stores NULL metadata, which `rows` reads back as an empty map.
                ps.setString(4, segment == null ? null : MAPPER.writeValueAsString(segment.metadata().toMap()));
                ps.addBatch();
            }
            ps.executeBatch();
            commitUnlessAutoCommit(conn);
        } catch (SQLException | IOException e) {
            // JSON failures from the mapper are wrapped like SQL ones, so callers see only
            // `IllegalStateException`.
            throw new IllegalStateException("Cannot add embeddings to " + tableName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void remove(String id) {
        removeAll(List.of(id));
    }

    @Override
    public void removeAll(Collection<String> ids) {
        // A null or empty collection returns without opening a connection; ids that match no row
        // delete nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement("DELETE FROM " + quotedTable + " WHERE ID = ?")) {
            for (String id : ids) {
                ps.setString(1, id);
                ps.addBatch();
            }
            ps.executeBatch();
            commitUnlessAutoCommit(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot remove embeddings from " + tableName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void removeAll(Filter filter) {
        if (filter == null) {
            throw new IllegalArgumentException("filter is required");
        }
        List<String> ids = new ArrayList<>();
        // The filter is applied in Java, so every row is read first and the matching ids are then
        // deleted in a second connection.
        for (Row row : rows(filter)) {
            ids.add(row.id);
        }
        removeAll(ids);
    }

    @Override
    public void removeAll() {
        try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
            // Empties the table but leaves the table itself and its annotation rows in place.
            st.executeUpdate("DELETE FROM " + quotedTable);
            commitUnlessAutoCommit(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot remove embeddings from " + tableName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public EmbeddingSearchResult<TextSegment> search(EmbeddingSearchRequest request) {
        // Scores every row that passes the filter, keeps those at or above `minScore`, sorts them
        // best first and cuts the list to `maxResults`. For example, 5 matches with `maxResults` 2
        // returns the top two.
        float[] query = request.queryEmbedding().vector();
        List<EmbeddingMatch<TextSegment>> matches = new ArrayList<>();
        for (Row row : rows(request.filter())) {
            double score = score(query, row.vector);
            if (score >= request.minScore()) {
                // A row without text yields a match with no segment, even when it has metadata.
                TextSegment segment = row.text == null ? null : TextSegment.from(row.text, Metadata.from(row.metadata));
                matches.add(new EmbeddingMatch<>(score, row.id, new Embedding(row.vector), segment));
            }
        }
        matches.sort(Comparator.comparingDouble((EmbeddingMatch<TextSegment> m) -> m.score()).reversed());
        return new EmbeddingSearchResult<>(matches.size() > request.maxResults()
                ? new ArrayList<>(matches.subList(0, request.maxResults())) : matches);
    }

    // a relevance between 0 and 1, higher is closer
    private double score(float[] a, float[] b) {
        // Vectors of unequal length are compared only over the shorter one; with lengths 3 and 2,
        // the third element is ignored.
        int n = Math.min(a.length, b.length);
        double dot = 0, na = 0, nb = 0, dist = 0;
        for (int i = 0; i < n; i++) {
            // Each product is computed in float and only then added to the double sum.
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
            dist += (a[i] - b[i]) * (a[i] - b[i]);
        }
        switch (metric) {
        case DOT:
            // Maps a dot product in -1..1 onto 0..1, so 0.6 gives 0.8; vectors not of unit length
            // can fall outside that range.
            return (dot + 1) / 2;
        case EUCLIDEAN:
            // A distance of 0 gives 1, a distance of 1 gives 0.5 and a distance of 3 gives 0.25.
            return 1 / (1 + Math.sqrt(dist));
        default:
            // A zero vector counts as cosine 0, which `fromCosineSimilarity`, computing (cos + 1)
            // / 2, turns into 0.5.
            double cos = na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
            return RelevanceScore.fromCosineSimilarity(cos);
        }
    }

    private record Row(String id, float[] vector, String text, Map<String, Object> metadata) {}

    /**
     * Reads the whole table on every call; NULL metadata becomes an empty map before the filter
     * runs, so a filter on any key fails for such rows.
     */
    private List<Row> rows(Filter filter) {
        List<Row> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
                Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT ID, EMBEDDING, TEXT, METADATA FROM " + quotedTable)) {
            while (rs.next()) {
                String json = rs.getString(4);
                Map<String, Object> metadata = json == null ? Map.of() : MAPPER.readValue(json, MAP_TYPE);
                if (filter != null && !filter.test(Metadata.from(metadata))) {
                    continue;
                }
                rows.add(new Row(rs.getString(1), parseVector(rs.getString(2)), rs.getString(3), metadata));
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot read embeddings of " + tableName + ": " + e.getMessage(), e);
        }
        return rows;
    }

    private static String vectorText(float[] v) {
        // Writes each element with `Float.toString` between brackets, so {1.0f, 0.5f} becomes
        // [1.0,0.5], the form `parseVector` reads back.
        StringBuilder sb = new StringBuilder(v.length * 12).append('[');
        for (int i = 0; i < v.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(v[i]);
        }
        return sb.append(']').toString();
    }

    /**
     * Null, `[]` or a blank body gives an empty vector. A malformed element throws
     * `NumberFormatException`, which `rows` does not catch.
     */
    private static float[] parseVector(String text) {
        if (text == null) {
            return new float[0];
        }
        String body = text.trim();
        if (body.startsWith("[")) {
            body = body.substring(1);
        }
        if (body.endsWith("]")) {
            body = body.substring(0, body.length() - 1);
        }
        if (body.isBlank()) {
            return new float[0];
        }
        String[] parts = body.split(",");
        float[] v = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = Float.parseFloat(parts[i].trim());
        }
        return v;
    }

    /**
     * Each setter replaces the earlier value, so the last call for a property wins.
     */
    public static final class Builder {
        private DataSource dataSource;
        private VecDbEmbeddingTable table;
        private VecDbVectorIndex index;

        public Builder dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /** An existing table: nothing is created. */
        public Builder embeddingTable(String tableName) {
            // Because of CREATE_NONE, building with this table fails when the table does not
            // exist.
            this.table = VecDbEmbeddingTable.builder().name(tableName).createOption(CreateOption.CREATE_NONE).build();
            return this;
        }

        public Builder embeddingTable(VecDbEmbeddingTable table) {
            this.table = table;
            return this;
        }

        public Builder index(VecDbVectorIndex index) {
            this.index = index;
            return this;
        }

        /**
         * Only `SQLException` from the constructor is wrapped; its argument checks surface as
         * `IllegalArgumentException` and `IllegalStateException` unchanged.
         */
        public OracleVecDbEmbeddingStore build() {
            try {
                return new OracleVecDbEmbeddingStore(this);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
