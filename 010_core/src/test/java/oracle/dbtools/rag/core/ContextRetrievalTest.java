/*
 * Checks context retrieval end to end and the parsing of vector-table listings. setUp runs once
 * and points the home, database and user-home system properties into a JUnit temporary directory.
 * Each retrieval test then gets a fresh database from database(). ingest builds an embedding model
 * and a store tagged with the model's fingerprint and embeds each text as a file. The tests call
 * ContextRetrievalService.retrieve, or findMatchingVectorTables directly, and check the matched
 * tables, the result count and the aggregated text.
 */
package oracle.dbtools.rag.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.langchain4j.model.embedding.EmbeddingModel;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;
import oracle.dbtools.rag.ingest.DocumentIngestor;
import oracle.dbtools.rag.utils.ModelFingerprintUtils;

/**
 * ContextRetrievalService.retrieve as the MCP tool context_retrieve calls it, on the database
 * stand-in and the stand-in cloud AI service, after documents were ingested the way MODEL INGEST does.
 */
class ContextRetrievalTest {

    /**
     * The text expected to rank first for the question in retrieveAfterIngest; it is also the only
     * document in the other-model test.
     */
    static final String VECTORS = "Embeddings are stored in vector tables and searched by cosine distance.";

    @TempDir
    static Path dir;
    /**
     * Incremented by each database() call, so no two tests share a database name.
     */
    static int db;

    @BeforeAll
    static void setUp() {
        // Set in @BeforeAll, so these properties are in place before any test runs code that reads
        // them.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        System.setProperty("user.home", dir.resolve("user").toString());
    }

    static EmbeddingModelConfig config(String model) {
        // Only the model name varies between configs; retrieveAfterIngest expects the fingerprint
        // "oci:on-demand:<model>" from one of them.
        return EmbeddingOciModelConfig.builder().modelProvider("oci").servingType("ON-DEMAND").modelName(model)
                .compartmentId("ocid1.compartment.oc1..aaa").build();
    }

    /** A new database on the stand-in. */
    static DataSource database() {
        // The pre-increment makes the name end in rag1 on the first call and rag2 on the second.
        String url = "jdbc:oracle:thin:@//localhost:1521/rag" + (++db);
        // Each getConnection call opens a new DriverManager connection; the remaining methods do
        // nothing or return null, 0 or false.
        return new DataSource() {
            public Connection getConnection() throws SQLException { return DriverManager.getConnection(url, "scott", "tiger"); }
            // The given user and password are ignored; the fixed ones above are always used.
            public Connection getConnection(String u, String p) throws SQLException { return getConnection(); }
            public PrintWriter getLogWriter() { return null; }
            public void setLogWriter(PrintWriter o) { }
            public void setLoginTimeout(int s) { }
            public int getLoginTimeout() { return 0; }
            public Logger getParentLogger() { return null; }
            public <T> T unwrap(Class<T> c) { return null; }
            public boolean isWrapperFor(Class<?> c) { return false; }
        };
    }

    /** Ingests the texts into the table as MODEL INGEST does: a table annotated with the model's fingerprint. */
    static void ingest(DataSource ds, String table, EmbeddingModelConfig cfg, String... texts) throws Exception {
        EmbeddingModel model = ModelFactory.createEmbeddingModelInstance(cfg);
        // The store is tagged with the fingerprint of the same config, so retrieval with an equal
        // config can match the table.
        DocumentIngestor ingestor = new DocumentIngestor(model, EmbeddingStoreFactory.getEmbeddingStore(table, ds, model,
                ModelFingerprintUtils.generateModelFingerprint(cfg), "OCI"));
        for (int i = 0; i < texts.length; i++) {
            // Files are named table plus index, for example docs0.txt and docs1.txt, and that name
            // is also stored as file_name metadata.
            Path f = Files.writeString(dir.resolve(table + i + ".txt"), texts[i]);
            ingestor.embedDocument(f, Map.of("file_name", f.getFileName().toString()));
        }
    }

    @Test
    void retrieveAfterIngest() throws Exception {
        DataSource ds = database();
        EmbeddingModelConfig cfg = config("cohere.embed-english-v3.0");
        ingest(ds, "docs", cfg, "SQLcl is a command line interface for the Oracle Database.", VECTORS);
        // The question is worded close to VECTORS, so that text should rank above the text about
        // the command line interface.
        ContextRetrievalResult r = ContextRetrievalService.retrieve(ds, "How are embeddings stored in vector tables?", cfg);
        assertEquals("oci:on-demand:cohere.embed-english-v3.0", r.modelFingerprint());
        assertEquals(1, r.matchedEmbeddingTables().size(), r.toString());
        // The table name is compared ignoring case, since the listing may return it in another
        // case.
        assertTrue(r.matchedEmbeddingTables().get(0).equalsIgnoreCase("docs"), r.toString());
        assertTrue(r.aggregatedText().startsWith(VECTORS), r.toString());
        // The result count must equal the number of lines of the aggregated text, one line per
        // result.
        assertEquals(r.aggregatedText().split("\n").length, r.resultCount(), r.toString());
    }

    @Test
    void tablesOfAnotherModelAreLeftOut() throws Exception {
        DataSource ds = database();
        // Ingested with the multilingual model but retrieved with the English one, so the
        // fingerprints differ and no table may match.
        ingest(ds, "other", config("cohere.embed-multilingual-v3.0"), VECTORS);
        ContextRetrievalResult r = ContextRetrievalService.retrieve(ds, "vector tables", config("cohere.embed-english-v3.0"));
        assertEquals(List.of(), r.matchedEmbeddingTables());
        assertEquals(0, r.resultCount());
        assertEquals("", r.aggregatedText());
    }

    @Test
    void matchingReadsPurposeFingerprintAndDimension() throws Exception {
        // Rows A and B match: keys and values compare ignoring case, and the dimension may be a
        // string or a number. C has the wrong dimension, D the wrong purpose, E a non-numeric
        // dimension, and the last row a blank table name.
        String json = "{\"VECTOR_TABLES\":["
                + "{\"table_name\":\"A\",\"annotations\":{\"PURPOSE\":\"SQLCL-RAG\",\"model_fingerprint\":\"OCI:X\",\"vector_dimension\":\"384\"}},"
                + "{\"table_name\":\"B\",\"annotations\":{\"purpose\":\"sqlcl-rag\",\"model_fingerprint\":\"oci:x\",\"vector_dimension\":384}},"
                + "{\"table_name\":\"C\",\"annotations\":{\"purpose\":\"sqlcl-rag\",\"model_fingerprint\":\"oci:x\",\"vector_dimension\":1024}},"
                + "{\"table_name\":\"D\",\"annotations\":{\"purpose\":\"other\",\"model_fingerprint\":\"oci:x\",\"vector_dimension\":384}},"
                + "{\"table_name\":\"E\",\"annotations\":{\"purpose\":\"sqlcl-rag\",\"model_fingerprint\":\"oci:x\",\"vector_dimension\":\"n/a\"}},"
                + "{\"table_name\":\" \",\"annotations\":{\"purpose\":\"sqlcl-rag\",\"model_fingerprint\":\"oci:x\",\"vector_dimension\":384}}]}";
        // Matches come back in listing order.
        assertEquals(List.of("A", "B"), ContextRetrievalService.findMatchingVectorTables(json, "oci:x", 384));
        // An object where the table array should be gives an empty list, not an error.
        assertEquals(List.of(), ContextRetrievalService.findMatchingVectorTables("{\"vector_tables\":{}}", "oci:x", 384));
    }

    @Test
    void badListingsAreRefused() {
        // A null, blank, non-object or malformed listing must each fail with an SQLException.
        for (String json : new String[] { null, " ", "[1]", "{nope" }) {
            SQLException e = assertThrows(SQLException.class, () -> ContextRetrievalService.findMatchingVectorTables(json, "oci:x", 384));
            assertTrue(e.getMessage().contains("LIST_VECTOR_TABLES"), e.getMessage());
            // Guards against a message template whose placeholder was left unfilled.
            assertFalse(e.getMessage().contains("{0}"), e.getMessage());
        }
    }
}
