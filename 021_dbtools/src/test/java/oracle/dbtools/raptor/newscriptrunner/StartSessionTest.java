/*
 * These tests cover how a session starts and ends. They check command-line arguments after a
 * script, a connect string given as the first argument, the console log level, the session's exit
 * value, and the commit at end of input. Most tests call ShellTest.shell with empty or short
 * input, and some pass an argument list. The exit-value test calls Main.run directly to read its
 * return value. The end-of-input test needs two runs against the same connect string, so the
 * second run can see what the first one left.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shell's start and session: script arguments, first connect, console logging, end of input. */
class StartSessionTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    @Test
    void wordsAfterTheScriptAreItsArguments() throws Exception {
        Path s = Files.writeString(dir.resolve("s.sql"), "prompt one=&1 two=&2\n");
        // The input is empty; "b c" is a single argument, so &2 keeps its space.
        String out = ShellTest.shell("", "@" + s, "a", "b c");
        assertTrue(out.contains("one=a two=b c"), out);
    }

    @Test
    void firstConnectSetsTheConnection() throws Exception {
        // The connect string is the only argument, and the session must connect without reporting
        // that the connection setting failed.
        String out = ShellTest.shell("", "u/p@//localhost:1521/first");
        assertTrue(out.contains("Connected."), out);
        assertFalse(out.contains("could not be applied: connection"), out);
    }

    @Test
    void consoleShowsWarningsOnly() throws Exception {
        ShellTest.shell("prompt x\n");
        // Only ConsoleHandlers on the root logger are checked after a run; if there are none, the
        // loop asserts nothing.
        for (Handler h : Logger.getLogger("").getHandlers()) {
            if (h instanceof ConsoleHandler) {
                assertEquals(Level.WARNING, h.getLevel());
            }
        }
    }

    @Test
    void exitValueOfTheSession() throws Exception {
        // With no exit command, the run returns 0; EXIT 3 returns 3.
        assertEquals(0, Main.run(new ByteArrayInputStream("prompt x\n".getBytes()), new ByteArrayOutputStream()));
        assertEquals(3, Main.run(new ByteArrayInputStream("exit 3\n".getBytes()), new ByteArrayOutputStream()));
        // The query on a missing table fails, so WHENEVER SQLERROR ends the session with 5.
        assertEquals(5, Main.run(new ByteArrayInputStream("whenever sqlerror exit 5\nselect * from nosuch;\n".getBytes()),
                new ByteArrayOutputStream(), "u/p@//localhost:1521/exits"));
    }

    @Test
    void endOfInputCommitsAsExit() throws Exception {
        String url = "u/p@//localhost:1521/eoi";
        // The first run ends at end of input with no COMMIT; the second, separate run must still
        // count the inserted row, which shows the first run committed as EXIT does.
        ShellTest.shell("create table t (id number);\ninsert into t values (1);\n", url);
        String out = ShellTest.shell("select count(*) from t;\n", url);
        assertTrue(out.matches("(?s).*COUNT\\(\\*\\)\\s+-+\\s+1\\b.*"), out);
    }
}
