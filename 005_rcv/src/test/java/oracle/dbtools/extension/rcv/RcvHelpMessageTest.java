package oracle.dbtools.extension.rcv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** rcv's help page and the not-protected message, in a child JVM whose user.home holds the ORACLE_BASE cache. */
class RcvHelpMessageTest {

    @TempDir
    Path dir;

    String shell(String lines) throws Exception {
        Files.createDirectories(dir.resolve(".rcv"));
        Files.writeString(dir.resolve(".rcv/oracle_base"), dir.resolve("base").toString());
        return run(lines);
    }

    String run(String lines) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                "-Duser.home=" + dir, "-Ddbtools.db.dir=" + dir.resolve("db"), "-Ddbtools.home=" + dir.resolve("dbtools"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        p.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void helpPage() throws Exception {
        String out = shell("help rcv\n");
        assertTrue(out.contains("RCV runs the Recovery Service agent"), out);
        assertTrue(out.contains("The number of days backups are kept"), out);
        assertTrue(out.contains("rcv show database -db_unique_name orcl"), out);
        assertFalse(out.contains("null"), out);
    }

    @Test
    void notProtectedNamesTheDatabase() throws Exception {
        String out = shell("rcv fetch config -db_unique_name nodb\nrcv show rman -db_unique_name nodb\n"
                + "rcv backup database -db_unique_name nodb\n");
        assertEquals(3, out.split("Database nodb is not protected by the recovery service.", -1).length - 1, out);
    }

    @Test
    void failedSetupIsReportedAndTheShellGoesOn() throws Exception {
        String out = run("rcv configure authentication\nprompt still here\nrcv configure authentication\n");
        assertEquals(2, out.split("RCV-00312: rcv: no Oracle home or Oracle base found.", -1).length - 1, out);
        assertTrue(out.contains("still here"), out);
    }
}
