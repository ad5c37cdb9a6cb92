/*
 * These tests run the shell in-process through ShellTest.shell and check its printed text. Before
 * any test, the dbtools.home and dbtools.db.dir system properties are pointed into a JUnit
 * temporary directory. One test checks lines of the help index. The other builds a wallet zip that
 * holds only a tnsnames.ora, sets it with SET CLOUDCONFIG, connects through one of its aliases and
 * runs a query.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static oracle.dbtools.raptor.newscriptrunner.ShellTest.shell;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The help index and a cloud wallet connect, through the start. */
class HelpWalletTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        // Set before any test starts the shell, so every run in this class gets the same folders
        // under the temporary directory.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    @Test
    void helpIndexDescribesParsedCommands() throws Exception {
        String out = shell("help\n");
        // (?s) lets . cross newlines, so the pattern can find the CONNECT line anywhere in the
        // output; the name must start a line and be followed by spaces and then its description.
        assertTrue(out.matches("(?s).*\nCONNECT +CONNECT connects a user to a database\\..*"), out);
        assertTrue(out.matches("(?s).*\nSCHEMA-INFO +Show the structure of a schema.*"), out);
        // A lowercase command name standing alone on a line must not appear in the index.
        assertFalse(out.contains("\nconnect\n"), out);
    }

    @Test
    void cloudWalletAliasConnects() throws Exception {
        File zip = dir.resolve("w.zip").toFile();
        // The zip holds a single entry, tnsnames.ora, which defines the alias db_high for service
        // w1 on localhost:1521.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("tnsnames.ora"));
            out.write("db_high = (description=(address=(protocol=tcp)(host=localhost)(port=1521))(connect_data=(service_name=w1)))\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The zip's path is set first so that the alias in the connect can be resolved from the
        // wallet's tnsnames.ora; the query's literal then shows that the connection works.
        String out = shell("set cloudconfig " + zip + "\nconnect scott/tiger@db_high\nselect 'via wallet' from dual;\n");
        assertTrue(out.contains("Connected.") && out.contains("via wallet\n"), out);
    }
}
