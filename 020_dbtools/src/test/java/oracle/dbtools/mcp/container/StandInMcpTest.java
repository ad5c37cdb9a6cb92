/*
 * Once for the whole class, saves a connection named mcpdb with its password and creates a
 * two-column EMP table. It then asks the schema_information tool for an OVERVIEW twice, once with
 * the default execution type and once with ASYNCHRONOUS. Each answer must list the table.
 */
package oracle.dbtools.mcp.container;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** schema_information OVERVIEW on the database stand-in, in both execution types. */
@Timeout(120)
class StandInMcpTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        String url = "scott/tiger@//localhost:1521/mcp";
        // The script is read from memory and the connect string is passed as an argument. Its
        // output is thrown away, so only the saved connection and the table carry over to the
        // test.
        Main.run(new ByteArrayInputStream(("connect -save mcpdb -savepwd " + url + "\n"
                + "create table emp (empno number, ename varchar2(10));\n").getBytes(UTF_8)), new ByteArrayOutputStream(), url);
    }

    @Test
    void schemaInformationOverview() throws Exception {
        // Try-with-resources closes the client even when an assertion fails.
        try (McpServerTest.Client c = new McpServerTest.Client()) {
            c.connect();
            String out = c.tool("schema_information", "{\"level\":\"OVERVIEW\"}");
            // The expected count of 2 comes from the empno and ename columns created in setUp.
            assertTrue(out.contains("SCOTT.EMP - 2 columns"), out);
            out = c.tool("schema_information", "{\"level\":\"OVERVIEW\",\"execution_type\":\"ASYNCHRONOUS\"}");
            assertTrue(out.contains("SCOTT.EMP - 2 columns"), out);
        }
    }
}
