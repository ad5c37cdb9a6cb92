package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.vault.VaultServer;

/** The help index, VAULT LIST with a filter and a cloud wallet connect, through the start. */
class HelpVaultWalletTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    static String shell(String lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpIndexDescribesParsedCommands() throws Exception {
        String out = shell("help\n");
        assertTrue(out.matches("(?s).*\nCONNECT +CONNECT connects a user to a database\\..*"), out);
        assertTrue(out.matches("(?s).*\nSCHEMA-INFO +Show the structure of a schema.*"), out);
        assertFalse(out.contains("\nconnect\n"), out);
    }

    @Test
    void vaultListFindsNamesStartingWithTheFilter() throws Exception {
        VaultServer server = VaultServer.start(0, "t0ken");
        try {
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                    "-Ddbtools.home=" + dir.resolve("home"), "-Ddbtools.db.dir=" + dir.resolve("db"),
                    "-cp", System.getProperty("java.class.path"), Main.class.getName(), "scott/tiger@//localhost:1521/v");
            pb.environment().put("VAULT_ADDR", server.getAddress());
            pb.environment().put("VAULT_TOKEN", "t0ken");
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            p.getOutputStream().write("vault store team/a\nvault list team\n".getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            assertTrue(out.contains("\tteam/a\n"), out);
        } finally {
            server.stop();
        }
    }

    @Test
    void cloudWalletAliasConnects() throws Exception {
        File zip = dir.resolve("w.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("tnsnames.ora"));
            out.write("db_high = (description=(address=(protocol=tcp)(host=localhost)(port=1521))(connect_data=(service_name=w1)))\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        String out = shell("set cloudconfig " + zip + "\nconnect scott/tiger@db_high\nselect 'via wallet' from dual;\n");
        assertTrue(out.contains("Connected.") && out.contains("via wallet\n"), out);
    }
}
