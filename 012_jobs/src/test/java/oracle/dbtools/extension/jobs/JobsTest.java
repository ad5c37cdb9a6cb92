/*
 * Drives the shell's Main.run with scripted input and a connect string, captures all output as
 * UTF-8 text and asserts on it. The tests cover starting background jobs, waiting on them,
 * listing, logs, chaining, cancelling and deleting. Home and database directories are set once per
 * class in a temporary directory, so job logs land under home/sqlcl/jobslogs. Shell runs in one
 * JVM share the job list, so tests read ids from the output and delete their jobs at the end.
 */
package oracle.dbtools.extension.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** BG, WAIT4 and JOBS through the shell's start; the job list lives as long as the JVM, so ids are read from the output. */
class JobsTest {

    static final String URL = "scott/tiger@//localhost:1521/jobs";

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        // Must be set before any shell runs; the log path asserted below is derived from
        // dbtools.home.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    static String id(String out) {
        // Returns the first "Job <n> started." found, so with several jobs started in one run it
        // gives the earliest one's id. It fails with the whole output as message when there is
        // none.
        Matcher m = Pattern.compile("Job (\\d+) started\\.").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void backgroundJobListedLoggedChainedAndDeleted() throws Exception {
        // wait4 blocks this run until t1 ends, so t1's log exists when the next run reads it.
        String started = shell("bg -taskname t1 select 1+1 from dual\nwait4 t1\n", URL);
        String t1 = id(started);
        Path log = dir.resolve("home").resolve("sqlcl").resolve("jobslogs").resolve("t1.log");
        // Only t2 is started in this run, so id(out) gives t2's id.
        String out = shell("jobs\njobs -id " + t1 + "\njobs logs -id " + t1 + "\n"
                + "bg -wait4 t1 -taskname t2 prompt after t1\nwait4 t2\njobs logs -taskname t2\njobs -taskname zz\n", URL);
        String t2 = id(out);
        assertTrue(out.contains(" " + t1 + ": [ Finished ] t1 (" + log + ")"), out);
        assertTrue(out.matches("(?s).*Name\\s+: t1\\s+Status\\s+: Finished.*Command\\s+: select 1\\+1 from dual.*"), out);
        assertTrue(out.matches("(?s).*1 \\+ 1\\s+-+\\s+2.*"), out);
        assertTrue(out.contains("\nafter t1"), out);
        assertTrue(out.contains("No job named zz."), out);
        // Cancelling a finished job is refused, and delete -finished removes both t1 and t2, hence
        // the count 2.
        String end = shell("jobs cancel -id " + t2 + "\njobs delete -finished\n", URL);
        assertTrue(end.contains("The task cannot be cancelled: it has already finished."), end);
        assertTrue(end.contains("2 job(s) deleted."), end);
    }

    @Test
    void failedJobStopsItsDependants() throws Exception {
        // The missing table makes bad fail; dep waits on bad and fails as well without running its
        // prompt.
        String out = shell("bg -taskname bad select * from nosuch;\nwait4 bad\nbg -wait4 bad -taskname dep prompt dependant ran\n"
                + "wait4 dep\njobs -taskname dep\njobs logs -taskname bad\njobs cancel -taskname bad\njobs delete -all\n", URL);
        assertTrue(out.matches("(?s).*Name\\s+: dep\\s+Status\\s+: Failed\\s+Message\\s+: Job bad failed.*"), out);
        assertTrue(out.contains("ORA-00942"), out);
        // The leading newline means only a line that begins with the prompt text counts.
        assertTrue(!out.contains("\ndependant ran"), out);
        assertTrue(out.contains("The task cannot be cancelled: it has already failed."), out);
        assertTrue(out.contains("2 job(s) deleted."), out);
    }

    @Test
    void refusals() throws Exception {
        // bg without a task and delete without a selector must both be refused.
        String out = shell("bg\njobs delete\n", URL);
        assertTrue(out.contains("No tasks are available to run."), out);
        assertTrue(out.contains("Nothing to delete: give -id, -taskname, -all or -finished."), out);
    }

    @Test
    void cancelStopsTheRunningScript() throws Exception {
        // The script sleeps 2 s before its prompt while the shell waits 1 s, so the cancel arrives
        // during the script's first command.
        Path s = java.nio.file.Files.writeString(dir.resolve("long.sql"), "host sleep 2\nprompt second ran\n");
        String out = shell("bg -taskname long @" + s + "\nhost sleep 1\njobs cancel -taskname long\n"
                + "wait4 long\njobs logs -taskname long\njobs delete -taskname long\n", URL);
        assertTrue(out.contains("Cancel requested."), out);
        assertTrue(!out.contains("second ran"), out);
    }
}
