/*
 * Checks each AQ subcommand by running it through Main.run and matching the text it prints. home
 * places the home and database folders in a temporary directory and writes a small JSON message
 * for enq. shell feeds lines as stdin and passes its extra arguments to Main.run, so a connect
 * string there gives a connected session. One test confirms that each job's output names its
 * DBMS_AQADM or DBMS_AQ procedure. The other covers the option and file checks that stop a job
 * earlier.
 */
package oracle.dbtools.sqlcl.commands.aq;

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
 * The AQ jobs through the shell's start. The database stand-in has no DBMS_AQADM or DBMS_AQ, so
 * every valid job ends at the database's ORA-00900 on the block the code built.
 */
class AqTest {

    /**
     * Passed to shell in every call except the final one, which checks the unconnected path.
     */
    static final String URL = "hr/hr@//localhost:1521/aqtest";

    @TempDir
    static Path dir;

    static Path msg;

    @BeforeAll
    static void home() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        // Used as enq's -file input. It is also given together with -payload to trigger the one-of
        // check.
        msg = Files.writeString(dir.resolve("msg.json"), "{\"a\":1}");
    }

    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void everySubcommandReachesItsProcedure() throws Exception {
        // Each row holds the words after 'aq' and the procedure-call prefix expected in the
        // output.
        String[][] jobs = {
            {"createqt -name QT1 -payload-type JSON", "DBMS_AQADM.CREATE_QUEUE_TABLE("},
            {"alterqt -name QT1 -comment 'c1'", "DBMS_AQADM.ALTER_QUEUE_TABLE("},
            {"dropqt -name QT1 -force", "DBMS_AQADM.DROP_QUEUE_TABLE("},
            {"createq -name Q1 -table-name QT1", "DBMS_AQADM.CREATE_QUEUE("},
            {"alterq -name Q1 -max-retries 3", "DBMS_AQADM.ALTER_QUEUE("},
            {"dropq -name Q1", "DBMS_AQADM.DROP_QUEUE("},
            {"createsq -name SQ1", "DBMS_AQADM.CREATE_SHARDED_QUEUE("},
            {"createeq -sharded-queue-name SQ1", "DBMS_AQADM.CREATE_EXCEPTION_QUEUE("},
            {"altersq -name SQ1", "DBMS_AQADM.ALTER_SHARDED_QUEUE("},
            {"dropsq -name SQ1", "DBMS_AQADM.DROP_SHARDED_QUEUE("},
            {"startq -name Q1", "DBMS_AQADM.START_QUEUE("},
            {"stopq -name Q1", "DBMS_AQADM.STOP_QUEUE("},
            {"addsub -queue-name Q1 -name S1", "DBMS_AQADM.ADD_SUBSCRIBER("},
            {"altersub -queue-name Q1 -name S1", "DBMS_AQADM.ALTER_SUBSCRIBER("},
            {"removesub -queue-name Q1 -name S1", "DBMS_AQADM.REMOVE_SUBSCRIBER("},
            {"createteq -name TEQ1", "DBMS_AQADM.CREATE_TRANSACTIONAL_EVENT_QUEUE("},
            {"alterteq -name TEQ1", "DBMS_AQADM.ALTER_TRANSACTIONAL_EVENT_QUEUE("},
            {"dropteq -name TEQ1", "DBMS_AQADM.DROP_TRANSACTIONAL_EVENT_QUEUE("},
            {"createeqeq -teq-queue-name TEQ1", "DBMS_AQADM.CREATE_EQ_EXCEPTION_QUEUE("},
            {"enq -name Q1 -payload '{\"a\":1}'", "DBMS_AQ.ENQUEUE("},
            {"enq -name Q1 -file " + msg, "DBMS_AQ.ENQUEUE("},
            {"deq -name Q1 -file " + dir.resolve("out.json"), "DBMS_AQ.DEQUEUE("},
        };
        // All jobs run in one session, one 'aq' line each, in the order listed.
        StringBuilder in = new StringBuilder();
        for (String[] job : jobs) {
            in.append("aq ").append(job[0]).append('\n');
        }
        String out = shell(in.toString(), URL);
        for (String[] job : jobs) {
            assertTrue(out.contains(job[1]), job[0] + "\n" + out);
        }
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences even when the error ends the output. With 22 jobs, 23 pieces mean each job
        // failed exactly once.
        assertEquals(jobs.length, out.split("ORA-00900: invalid SQL statement", -1).length - 1, out);
    }

    @Test
    void payloadAndOptionChecks() throws Exception {
        // Five lines: enq with neither payload nor file, with both, with a missing file, with an
        // unsupported payload type, and createq without a table name.
        String out = shell("aq enq -name Q1\n"
                + "aq enq -name Q1 -payload '{\"a\":1}' -file " + msg + "\n"
                + "aq enq -name Q1 -file " + dir.resolve("nosuch.json") + "\n"
                + "aq enq -name Q1 -payload '{\"a\":1}' -payload-type xml\n"
                + "aq createq -name Q1\n", URL);
        assertTrue(out.contains("A required option is missing: PAYLOAD OR FILENAME"), out);
        assertTrue(out.contains("Only one of these options may be given: PAYLOAD OR FILENAME"), out);
        // The message shows the path upper-cased, so the expected text is upper-cased as well.
        assertTrue(out.contains("Invalid file: " + dir.resolve("nosuch.json").toString().toUpperCase()), out);
        assertTrue(out.contains("Invalid value \"xml\""), out);
        assertTrue(out.contains("Missing required option: TABLE-NAME"), out);
        // No connect argument, so the job must stop before building any block.
        assertTrue(shell("aq startq -name Q1\n").contains("No connection"));
    }
}
