package oracle.dbtools.extension.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JOBS CANCEL of a running job: the job's script stops before its next statement. */
class JobsCancelTest {

    @TempDir
    Path dir;

    @Test
    void cancelStopsTheRunningScript() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        Path s = Files.writeString(dir.resolve("long.sql"), "host sleep 2\nprompt second ran\n");
        String out = JobsTest.shell("bg -taskname i18long @" + s + "\nhost sleep 1\njobs cancel -taskname i18long\n"
                + "wait4 i18long\njobs logs -taskname i18long\n", JobsTest.URL);
        assertTrue(out.contains("Cancel requested."), out);
        assertFalse(out.contains("second ran"), out);
    }
}
