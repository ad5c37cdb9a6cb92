/*
 * Runs the REST commands end to end through Main.run, passing command lines as the shell's input
 * and asserting on its captured output. A shared temporary directory serves as the shell's home
 * and database directory for every test. The three tests cover every job without a connection, the
 * listings and exports with a connection, and import over a good file, a bad file and a missing
 * file.
 */
package oracle.dbtools.extension.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/**
 * The REST jobs through the shell's start. The database stand-in has no ORDS, so the listings
 * report it missing and the exports end at the database's error on the ORDS_EXPORT call.
 */
class RestTest {

    /**
     * Connect string passed as the shell's argument in the two connected tests.
     */
    static final String URL = "hr/hr@//localhost:1521/resttest";

    /**
     * Four listings, then four exports. The first test expects one not-connected message per
     * entry, plus one for the import line it appends.
     */
    static final String[] JOBS = {"rest modules", "rest privileges", "rest clients", "rest schemas",
            "rest export", "rest export schema", "rest export module my.module", "rest export client c1"};

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        // Set before any test runs, so the shell's home and database directories land in the
        // shared temporary directory.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    /**
     * Feeds the lines to the shell as its input stream and returns everything it wrote, decoded as
     * UTF-8.
     */
    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void withoutConnectionEveryJobSaysSo() throws Exception {
        String out = shell(String.join("\n", JOBS) + "\nrest import x.json\n");
        // Counts occurrences by splitting; the -1 limit keeps trailing empty strings, so a message
        // that ends the output still counts. Example: "xAyA" split on "A" gives three parts, hence
        // two matches; without -1 the trailing empty part is dropped and only one would count.
        assertEquals(JOBS.length + 1, out.split("Not connected to a database.", -1).length - 1, out);
    }

    @Test
    void listingsAndExportsEndAtTheDatabase() throws Exception {
        String out = shell(String.join("\n", JOBS) + "\n", URL);
        // Expects the first message four times and the second exactly once. The output must also
        // contain the error text and the ORDS_EXPORT calls of the schema, module and client
        // exports.
        assertEquals(4, out.split("REST Data Services is not installed, or this user lacks the privileges to use it.", -1).length - 1, out);
        assertEquals(1, out.split("REST Data Services is not installed in this database, or this user cannot see its views.", -1).length - 1, out);
        assertTrue(out.contains("Error: ORA-00900"), out);
        assertTrue(out.contains("ORDS_EXPORT.EXPORT_SCHEMA(p_include_enable_schema => TRUE"), out);
        assertTrue(out.contains("ORDS_EXPORT.EXPORT_MODULE(p_module_name => 'my.module')"), out);
        assertTrue(out.contains("ORDS_EXPORT.EXPORT_OAUTH_CLIENT(p_client_name => 'c1'"), out);
    }

    @Test
    void importTurnsOpenApiIntoOrdsCalls() throws Exception {
        // A minimal OpenAPI document: title demo, one server URL, and one path with a GET and a
        // POST.
        Path api = Files.writeString(dir.resolve("openapi.json"), "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"demo\"},"
                + "\"servers\":[{\"url\":\"http://localhost:8080/ords/hr/demo/\"}],"
                + "\"paths\":{\"/items\":{\"get\":{\"summary\":\"list items\"},\"post\":{\"summary\":\"add item\"}}}}");
        Path bad = Files.writeString(dir.resolve("bad.json"), "not json");
        // One shell run covers the good file, the non-JSON file, a missing file and a bare rest
        // command with no subcommand.
        String out = shell("rest import " + api + "\nrest import " + bad + "\nrest import " + dir.resolve("nosuch.json") + "\nrest\n", URL);
        // Expects the module named after info.title, the base path taken from the server URL, and
        // the POST handler on pattern 'items' with its summary as the comments.
        assertTrue(out.contains("ORDS.DEFINE_MODULE(p_module_name => 'demo', p_base_path => '/ords/hr/demo/'"), out);
        assertTrue(out.contains("p_pattern => 'items', p_method => 'POST', p_source_type => 'plsql/block', p_comments => 'add item'"), out);
        assertTrue(out.contains("The file is not valid JSON"), out);
        assertTrue(out.contains("nosuch.json does not exist."), out);
        assertTrue(out.contains("rest requires a subcommand"), out);
    }
}
