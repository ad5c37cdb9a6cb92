/*
 * Runs the DEP command end to end through the shell's main entry, over a table with three views
 * stacked on it: v3 on v2, v2 on v1, and v1 on base. chain() creates these objects once, and every
 * test then runs commands with the same connection argument. The tests match the printed tree,
 * table and JSON output. They cover both directions, owner-qualified names, a type filter and
 * rejected inputs.
 */
package oracle.dbtools.extension.dependency;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** DEP on a chain of views over a table in the stand-in database, through the shell's start. */
class DependencyTest {

    /**
     * Passed as the argument of every run, so the objects created in chain() must still be there
     * when the tests run.
     */
    static final String URL = "scott/tiger@//localhost:1521/dep";

    @TempDir
    static Path dir;

    @BeforeAll
    static void chain() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        shell("create table base(id number, name varchar2(10));\ncreate view v1 as select id, name from base;\n"
                + "create view v2 as select id from v1;\ncreate view v3 as select * from v2;\n", URL);
    }

    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void treeUpstreamAndDownstream() throws Exception {
        // Without -direction, v2 is followed upstream to v1 and then base; downstream from base
        // reaches v3, with each level indented two more spaces.
        String out = shell("dep v2\ndep base -direction downstream\n", URL);
        assertTrue(out.contains("SCOTT.V2 (VIEW)\n  └─ SCOTT.V1 (VIEW)\n    └─ SCOTT.BASE (TABLE)\n"), out);
        assertTrue(out.contains("SCOTT.BASE (TABLE)\n  └─ SCOTT.V1 (VIEW)\n    └─ SCOTT.V2 (VIEW)\n      └─ SCOTT.V3 (VIEW)\n"), out);
    }

    @Test
    void tableAndJsonFormats() throws Exception {
        // The qualified name scott.v2 names the same view; downstream from it, only v3 appears, at
        // depth 1.
        String out = shell("dep v2 -format table\ndep scott.v2 -direction downstream -format json\n", URL);
        // the table is fitted to the console's 80 columns, so long cells wrap
        assertTrue(out.matches("(?s).*│ DEPTH │ PARENT_OBJEC.*"
                + "│ 1\\s+│ SCOTT.V2\\s+│ SCOTT.V1\\s+│ HARD.*"
                + "│ 2\\s+│ SCOTT.V1\\s+│ SCOTT.BASE\\s+│ HARD.*"), out);
        assertTrue(out.contains("{\"direction\":\"DOWNSTREAM\",\"root\":{\"owner\":\"SCOTT\",\"name\":\"V2\",\"type\":\"VIEW\"},"
                + "\"dependencies\":[{\"depth\":1,\"parent\":{\"owner\":\"SCOTT\",\"name\":\"V2\",\"type\":\"VIEW\"},"
                + "\"object\":{\"owner\":\"SCOTT\",\"name\":\"V3\",\"type\":\"VIEW\"},\"dependencyType\":\"HARD\",\"cycle\":false,"
                + "\"referencedLinkName\":null}]}"), out);
    }

    @Test
    void unknownObjectsAndValues() throws Exception {
        // A failing line prints its message and the run goes on, so all four messages appear in
        // one output.
        String out = shell("dep nope\ndep -object v3 -type TABLE\ndep other.v1\ndep v2 -direction sideways\n", URL);
        assertTrue(out.contains("Object nope not found."), out);
        // Asking for a TABLE named v3, which is a view, is reported as not found.
        assertTrue(out.contains("TABLE v3 not found."), out);
        assertTrue(out.contains("Object other.v1 not found."), out);
        assertTrue(out.contains("Invalid value \"sideways\": expected upstream|downstream"), out);
    }
}
