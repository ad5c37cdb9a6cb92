/*
 * Checks end to end that annotations written through the MCP annotation_generate tool in PERSIST
 * mode are stored, by reading them back with the shell's annotation get-annotation command. Each
 * test points the shell's home and database directories at a temporary folder. It then uses the
 * shell to save a connection named mcpdb, create a table and install annotation support. Next it
 * drives the MCP server through McpServerTest.Client, and finally reads the stored value with a
 * separate shell run.
 */
package oracle.dbtools.mcp.container;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** annotation_generate PERSIST writes what annotation get-annotation reads back. */
@Timeout(120)
class McpAnnotationPersistTest {

    /**
     * A non-static field, so JUnit gives each test its own fresh directory.
     */
    @TempDir
    Path dir;

    /**
     * Runs the given lines as one shell script connected as McpServerTest.URL and returns
     * everything the shell printed.
     */
    String shell(String lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(UTF_8)), out, McpServerTest.URL);
        return out.toString(UTF_8);
    }

    @Test
    void persistedAnnotationIsReadBack() throws Exception {
        // These are set before the first shell run, so the setup run, the MCP server and the final
        // read-back all use the same directories.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        shell("connect -save mcpdb -savepwd " + McpServerTest.URL + "\ncreate table emp (empno number, ename varchar2(10));\nannotation install\n");
        try (McpServerTest.Client c = new McpServerTest.Client()) {
            c.connect();
            String out = c.tool("annotation_generate", "{\"execution_mode\":\"PERSIST\",\"annotations\":[{\"type\":\"COLUMN\","
                    + "\"name\":\"EMP.ENAME\",\"label\":\"DESCRIPTION\",\"value\":\"Employee name\"}]}");
            // The tool's JSON result arrives inside a JSON string, which is why its quotes appear
            // escaped.
            assertTrue(out.contains("\\\"persisted_count\\\":1"), out);
        }
        String out = shell("annotation get-annotation -type \"TABLE COLUMN\" -name emp.ename -label DESCRIPTION\n");
        assertTrue(out.contains("Employee name"), out);
    }

    @Test
    void createKeepsAndUpsertReplacesAnExistingAnnotation() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        shell("connect -save mcpdb -savepwd " + McpServerTest.URL + "\ncreate table customer (id number);\nannotation install\n");
        String get = "annotation get-annotation -type TABLE -name customer -label DESCRIPTION\n";
        try (McpServerTest.Client c = new McpServerTest.Client()) {
            c.connect();
            String created = persist(c, "CREATE", "Original");
            assertTrue(created.contains("\\\"created_count\\\":1"), created);
            String again = persist(c, "CREATE", "Overwritten");
            // A second CREATE on an object that already has the annotation creates nothing and
            // reports the existing description; the stored value stays Original.
            assertTrue(again.contains("\\\"created_count\\\":0") && again.contains("already has a description"), again);
            assertTrue(shell(get).contains("Original"));
            String upserted = persist(c, "UPSERT", "Replaced");
            // UPSERT replaces the value instead: it reports zero created, an empty created list
            // and one replaced.
            assertTrue(upserted.contains("\\\"created_count\\\":0,\\\"created_objects\\\":[],\\\"replaced_count\\\":1"), upserted);
        }
        String out = shell(get);
        assertTrue(out.contains("Replaced"), out);
    }

    /**
     * Always targets the DESCRIPTION label of the CUSTOMER table; only the operation and the value
     * change between calls.
     */
    private static String persist(McpServerTest.Client c, String operation, String value) throws Exception {
        return c.tool("annotation_generate", "{\"execution_mode\":\"PERSIST\",\"operation\":\"" + operation + "\",\"annotations\":"
                + "[{\"type\":\"TABLE\",\"name\":\"CUSTOMER\",\"label\":\"DESCRIPTION\",\"value\":\"" + value + "\"}]}");
    }
}
