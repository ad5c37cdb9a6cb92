/*
 * Exercises the mle create-module and alter-module jobs through Main.run and matches their printed
 * text. home writes a one-function JavaScript file and a JSON metadata file into a temporary
 * folder. shell runs the given lines in one session, connected only when the connect string is
 * passed. Tests check the DDL text the jobs print, the database error reported back, failures to
 * start external tools, and the option and file checks that stop a job before any statement runs.
 */
package oracle.dbtools.extension.mle.command;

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
 * The MLE jobs through the shell's start. The database stand-in has no MLE modules, so the jobs
 * end at the database's error on the statement the code built.
 */
class MleTest {

    /**
     * Passed to shell everywhere except the final unconnected check.
     */
    static final String URL = "hr/hr@//localhost:1521/mletest";

    @TempDir
    static Path dir;

    static Path js;
    static Path meta;

    @BeforeAll
    static void home() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        js = Files.writeString(dir.resolve("f.js"), "export function hello(){ return \"hi\"; }\n");
        meta = Files.writeString(dir.resolve("meta.json"), "{\"version\":\"1\"}");
    }

    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void createModuleEndsAtTheDatabase() throws Exception {
        // First a plain create, then one with -replace and -verbose. The expected filename line
        // and the 'create or replace' text come from the second.
        String out = shell("mle create-module -filename " + js + " -module-name m\n"
                + "mle create-module -filename " + js + " -module-name m -replace -verbose\n", URL);
        assertTrue(out.contains("MLE module m not created: ORA-00900"), out);
        assertTrue(out.contains("create mle module m language javascript using blob"), out);
        assertTrue(out.contains("filename: " + js), out);
        assertTrue(out.contains("create or replace mle module m language javascript"), out);
    }

    @Test
    void alterModuleEndsAtTheDatabase() throws Exception {
        String out = shell("mle alter-module -module-name m -metadata '{\"version\":\"2\"}'\n"
                + "mle alter-module -module-name m -metafile " + meta + "\n", URL);
        // Both alter forms, inline metadata and metafile, must fail exactly once each. With split
        // limit -1, three pieces mean two occurrences.
        assertEquals(2, out.split("MLE module m not altered: ORA-00900", -1).length - 1, out);
        assertTrue(out.contains("alter mle module m set metadata"), out);
    }

    @Test
    void absentToolsAreReported() throws Exception {
        // rollup and syft are run as external programs. 'Cannot run program' is the IOException
        // text Java gives when a process cannot be started.
        String out = shell("mle create-module -filename " + js + " -module-name m -bundler rollup\n"
                + "mle create-module -filename " + js + " -module-name m -sbom syft\n", URL);
        assertTrue(out.contains("Cannot run program \"rollup\""), out);
        assertTrue(out.contains("Cannot run program \"syft\""), out);
    }

    @Test
    void optionAndFileChecks() throws Exception {
        // A zero-byte file for the empty-file check.
        Path empty = Files.writeString(dir.resolve("empty.js"), "");
        // In order: metadata together with metafile, an empty file, a missing file, no filename,
        // and alter with neither metadata option.
        String out = shell("mle create-module -filename " + js + " -module-name m -metadata '{\"a\":1}' -metafile " + meta + "\n"
                + "mle create-module -filename " + empty + " -module-name m\n"
                + "mle create-module -filename " + dir.resolve("nosuch.js") + " -module-name m\n"
                + "mle create-module -module-name m\n"
                + "mle alter-module -module-name m\n", URL);
        assertTrue(out.contains("Only one of -metadata, -metafile or -sbom may be given."), out);
        assertTrue(out.contains("The file " + empty + " is empty or does not exist."), out);
        assertTrue(out.contains("nosuch.js is not a file."), out);
        assertTrue(out.contains("Missing required option: FILENAME"), out);
        assertTrue(out.contains("One of -metadata or -metafile is required."), out);
        // No connect argument, so create-module must report that there is no connection.
        assertTrue(shell("mle create-module -filename " + js + " -module-name m\n").contains("Not connected."));
    }
}
