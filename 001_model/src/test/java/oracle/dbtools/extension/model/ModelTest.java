/*
 * Drives MODEL CONFIG, MODEL INGEST and MODEL DELETE end to end by feeding command lines to
 * Main.run, then checking the captured text and the config file on disk. setUp points the home,
 * database and user directories into one temporary folder and writes three sample documents: plain
 * text, markdown and a one-page PDF. configure rewrites model_config.json before each test, and
 * shell runs one session per call. The static fields docs, db and stamp outlive single tests. The
 * documents stay in place for every test, while each shell call connects to a database name of its
 * own.
 */
package oracle.dbtools.extension.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/**
 * MODEL CONFIG, MODEL INGEST and MODEL DELETE through the shell's start, on the database stand-in
 * (each test its own database) and the stand-in cloud AI service. Each test starts with both
 * models configured in model_config.json.
 */
class ModelTest {

    /**
     * Used both inside CONFIG and on the command lines, so the configured and expected compartment
     * ids always agree.
     */
    static final String COMPARTMENT = "ocid1.compartment.oc1..aaa";
    /**
     * Written without blanks after colons, while the assertions look for '"key" : value'. A spaced
     * form in the file therefore shows that the command rewrote it.
     */
    static final String CONFIG = "{\"chatModel\":{\"servingType\":\"ON-DEMAND\",\"modelName\":\"cohere.command-r-plus\","
            + "\"compartmentId\":\"" + COMPARTMENT + "\",\"chatModelFamily\":\"OCI_COHERE\"},"
            + "\"embeddingModel\":{\"modelProvider\":\"oci\",\"servingType\":\"ON-DEMAND\","
            + "\"modelName\":\"cohere.embed-english-v3.0\",\"compartmentId\":\"" + COMPARTMENT + "\"}}";

    /**
     * Static, so JUnit creates one folder for the whole class before setUp runs, and every test
     * shares it.
     */
    @TempDir
    static Path dir;
    static Path docs;
    static Path config;
    /**
     * Incremented inside shell before use, so the first session connects to service model1, the
     * next to model2, and so on.
     */
    static int db;
    /**
     * Each configure adds 1000 ms first, so the first test's file gets 1_000_001_000 and the next
     * 1_000_002_000. Every test's file has a later time than the one before.
     */
    static long stamp = 1_000_000_000L;

    @BeforeAll
    static void setUp() throws Exception {
        // These properties are set before any shell call, so every session reads its home,
        // database and user folders from the temporary directory.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        System.setProperty("user.home", dir.resolve("user").toString());
        // The config file lies in the sqlcl folder under the directory given as dbtools.home.
        config = dir.resolve("home/sqlcl/model_config.json");
        // The three files have three different supported types, so a full ingest of this folder
        // reports 3 ingested.
        docs = Files.createDirectories(dir.resolve("docs"));
        Files.writeString(docs.resolve("intro.txt"), "SQLcl is a command line interface for the Oracle Database.\n");
        Files.writeString(docs.resolve("vectors.md"), "# Vector search\n\nEmbeddings are stored in vector tables.\n");
        // PDFBox builds a one-page PDF with one line of Helvetica 12 text. beginText and endText
        // must bracket showText, and the content stream must close before save.
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream s = new PDPageContentStream(pdf, page)) {
                s.beginText();
                s.setFont(PDType1Font.HELVETICA, 12);
                s.newLineAtOffset(50, 700);
                s.showText("Annotations describe tables and columns.");
                s.endText();
            }
            pdf.save(docs.resolve("annotations.pdf").toFile());
        }
    }

    /** Writes the configuration afresh, with a time stamp of its own so that no cached copy is served. */
    @BeforeEach
    void configure() throws Exception {
        // Needed on the first run, when home/sqlcl does not exist yet, and after tests that delete
        // the file.
        Files.createDirectories(config.getParent());
        Files.writeString(config, CONFIG);
        Files.setLastModifiedTime(config, FileTime.fromMillis(stamp += 1000));
    }

    /** Runs the lines in one session connected to a new database; colour codes are dropped. */
    static String shell(String lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stdin carries the lines, and the single argument is the connect string, whose service
        // name changes on every call.
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out,
                "scott/tiger@//localhost:1521/model" + (++db));
        // Removes ANSI SGR sequences (ESC, '[', digits or semicolons, 'm'), so the assertions
        // compare plain text.
        return out.toString(StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", "");
    }

    @Test
    void configChatModel() throws Exception {
        // Starting with no file means the result must hold only the chat model, which the last
        // assertion checks.
        Files.delete(config);
        String out = shell("model config chat-model -model-name cohere.command-r-plus -serving-type ON-DEMAND -compartment-id " + COMPARTMENT + "\n");
        assertTrue(out.contains("Chat model configured."), out);
        String json = Files.readString(config);
        // (?s) lets '.' cross newlines in the pretty-printed JSON. chatModelFamily was not given
        // on the command line, so the command must have written it itself.
        assertTrue(json.matches("(?s).*\"chatModel\" : \\{.*\"modelName\" : \"cohere.command-r-plus\".*\"chatModelFamily\" : \"OCI_COHERE\".*"), json);
        assertFalse(json.contains("embeddingModel\" : {"), json);
    }

    @Test
    void configEmbeddingModelKeepsTheChatModel() throws Exception {
        // Only the embedding model is configured over the seeded file. The last assertion checks
        // that the chat model's modelName survives.
        String out = shell("model config embedding-model -model-name cohere.embed-multilingual-v3.0 -serving-type DEDICATED -compartment-id " + COMPARTMENT + "\n");
        assertTrue(out.contains("Embedding model configured."), out);
        String json = Files.readString(config);
        // \s+ allows the newline and indentation between servingType and modelName inside the
        // rewritten embeddingModel object.
        assertTrue(json.matches("(?s).*\"embeddingModel\" : \\{.*\"servingType\" : \"DEDICATED\",\\s+\"modelName\" : \"cohere.embed-multilingual-v3.0\".*"), json);
        assertTrue(json.contains("\"modelName\" : \"cohere.command-r-plus\""), json);
    }

    @Test
    void configListFlattensTheFile() throws Exception {
        // The assertions expect nested keys as dotted names, such as chatModel.modelName, in a
        // two-column table.
        String out = shell("model config -list\n");
        assertTrue(out.matches("(?s).*\\| CONFIG NAME\\s+\\| VALUE\\s+\\|.*"), out);
        assertTrue(out.matches("(?s).*\\| chatModel.modelName\\s+\\| cohere.command-r-plus\\s+\\|.*"), out);
        assertTrue(out.matches("(?s).*\\| embeddingModel.modelName\\s+\\| cohere.embed-english-v3.0\\s+\\|.*"), out);
    }

    @Test
    void configOptionsChecked() throws Exception {
        // Two lines in one session: the first has an invalid enum value, and the second lacks two
        // required options. Afterwards the seeded model must still be in the file.
        String out = shell("model config chat-model -model-name m -serving-type BOGUS -compartment-id c\nmodel config chat-model -model-name m\n");
        assertTrue(out.contains("Invalid value \"BOGUS\": expected ON-DEMAND|DEDICATED"), out);
        assertTrue(out.contains("Missing required option: SERVING-TYPE"), out);
        assertTrue(out.contains("Missing required option: COMPARTMENT-ID"), out);
        assertTrue(Files.readString(config).contains("cohere.command-r-plus"));
    }

    @Test
    void ingestThenIngestAgainSkipsByHash() throws Exception {
        // The same folder is ingested twice into one table in one session. The first run counts 3
        // ingested, the second 3 skipped.
        String out = shell("model ingest -path " + docs + " -table docs\nmodel ingest -path " + docs + " -table docs\n");
        assertTrue(out.contains("Embedding dimension: 384"), out);
        assertTrue(out.contains("annotations.pdf: ingested"), out);
        assertTrue(out.matches("(?s).*Ingest finished in [0-9.]+ s: 3 ingested, 0 skipped, 0 failed\\..*"), out);
        assertTrue(out.contains("vectors.md: skipped (already ingested)"), out);
        assertTrue(out.matches("(?s).*Ingest finished in [0-9.]+ s: 0 ingested, 3 skipped, 0 failed\\..*"), out);
    }

    @Test
    void deleteOneFilesVectors() throws Exception {
        Path intro = docs.resolve("intro.txt");
        // Runs ingest, delete intro, delete it again (nothing left), delete a missing path, then
        // ingest again. Only intro is new then, which gives 1 ingested and 2 skipped.
        String out = shell("model ingest -path " + docs + " -table docs\nmodel delete -file-path " + intro + " -table docs\n"
                + "model delete -file-path " + intro + " -table docs\nmodel delete -file-path " + dir.resolve("nope") + " -table docs\n"
                + "model ingest -path " + docs + " -table docs\n");
        assertTrue(out.contains("Deleted 1 vector(s) of " + intro + " from table docs."), out);
        assertTrue(out.contains("No vectors of " + intro + " found in table docs."), out);
        assertTrue(out.contains("File not found: " + dir.resolve("nope")), out);
        // once deleted, the file is ingested again
        assertTrue(out.matches("(?s).*Ingest finished in [0-9.]+ s: 1 ingested, 2 skipped, 0 failed\\..*"), out);
    }

    @Test
    void ingestRefusals() throws Exception {
        // Holds only a .png file, which is not in the supported list.
        Path other = Files.createDirectories(dir.resolve("other"));
        Files.writeString(other.resolve("x.png"), "not a document");
        // The single-file ingest puts intro.txt into table docs with the seeded embedding model.
        // After the config switches to another model, ingesting into docs again must be refused.
        String out = shell("model ingest -path " + dir.resolve("nope") + " -table docs\nmodel ingest -path " + other + " -table docs\n"
                + "model ingest -path " + docs.resolve("intro.txt") + " -table docs\n"
                + "model config embedding-model -model-name cohere.embed-multilingual-v3.0 -serving-type ON-DEMAND -compartment-id " + COMPARTMENT + "\n"
                + "model ingest -path " + docs + " -table docs\n");
        assertTrue(out.contains("Path does not exist: " + dir.resolve("nope")), out);
        assertTrue(out.contains("No supported files found (pdf, txt, md, doc, docx, xls, xlsx, ppt, pptx)."), out);
        assertTrue(out.contains("The target table was created with a different embedding model."), out);
        // A fresh session with no config file at all.
        Files.delete(config);
        out = shell("model ingest -path " + docs + " -table docs\n");
        assertTrue(out.contains("No embedding model is configured. Configure one with MODEL CONFIG EMBEDDING-MODEL."), out);
    }

    @Test
    void sameContentTwiceInOneBatch() throws Exception {
        // Two files with identical text. Which one is skipped is not asserted, so the expected
        // message starts at ': skipped' without a file name.
        Path dup = Files.createDirectories(dir.resolve("dup"));
        Files.writeString(dup.resolve("a.txt"), "same text");
        Files.writeString(dup.resolve("b.txt"), "same text");
        String out = shell("model ingest -path " + dup + " -table docs\n");
        assertTrue(out.contains(": skipped (same content as another file in this batch)"), out);
        assertTrue(out.matches("(?s).*Ingest finished in [0-9.]+ s: 1 ingested, 1 skipped, 0 failed\\..*"), out);
    }
}
