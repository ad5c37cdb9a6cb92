/*
 * Checks PUSHD, POPD and DIRS by running scripts through Main.run and matching the printed stack,
 * whose entries are tab-separated with the newest first and the starting directory last. folders
 * creates d1, d1/sub and d2 under a temporary directory. It also writes one script into d1 and
 * another into d1/sub that itself runs pushd -s. start holds the working directory the stack
 * begins from.
 */
package oracle.dbtools.extension.pushdpopddirs;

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

/** PUSHD, POPD and DIRS through the shell's start; the stack starts from the shell's working directory. */
class PushdPopdDirsTest {

    @TempDir
    static Path dir;
    static String d1, d2, sub, start;

    @BeforeAll
    static void folders() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        d1 = Files.createDirectories(dir.resolve("d1")).toString();
        d2 = Files.createDirectories(dir.resolve("d2")).toString();
        sub = Files.createDirectories(dir.resolve("d1").resolve("sub")).toString();
        Files.writeString(dir.resolve("d1").resolve("s.sql"), "prompt ran s.sql in d1\n");
        Files.writeString(dir.resolve("d1").resolve("sub").resolve("ps.sql"), "pushd -s\nprompt ran ps.sql\n");
        start = Path.of(System.getProperty("user.dir")).toAbsolutePath().toString();
    }

    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void stackFollowsPushdPopdAndDirs() throws Exception {
        String out = shell("popd\npushd " + d1 + "\npushd " + d2 + "\ndirs -v\npushd +1\n@s.sql\npushd sub\n"
                + "popd\npopd +1\ndirs -p\ndirs -c\ndirs\n");
        assertTrue(out.contains("popd: directory stack empty"), out);
        // dirs -v numbers entries from 0 at the top: after pushing d1 and then d2, the stack is
        // d2, d1, start.
        assertTrue(out.contains("0\t" + d2 + "\n1\t" + d1 + "\n2\t" + start + "\n"), out);
        // pushd +1 rotates entry 1, d1, to the top, which is why @s.sql then finds s.sql in d1.
        assertTrue(out.contains(d1 + "\t" + d2 + "\t" + start + "\n"), out);
        assertTrue(out.contains("ran s.sql in d1"), out);
        assertTrue(out.contains(sub + "\t" + d1 + "\t" + d2 + "\t" + start + "\n"), out);
        // popd drops sub, leaving d1 d2 start, and popd +1 then drops entry 1, d2, leaving d1
        // start.
        assertTrue(out.contains("\n" + d1 + "\t" + d2 + "\t" + start + "\n" + d1 + "\t" + start + "\n"), out);
        // dirs -p prints one entry per line; after dirs -c only the current directory, d1, remains
        // for the last dirs.
        assertTrue(out.contains(d1 + "\n" + start + "\n\n" + d1 + "\n"), out);
    }

    @Test
    void minusIndexSwapAndScriptDirectory() throws Exception {
        String out = shell("pushd " + d1 + "\npushd " + d2 + "\npushd -0\npushd\npushd -s\n@" + sub + "/ps.sql\n");
        // pushd -0 rotates the bottom entry, start, to the top, and plain pushd then swaps the top
        // two entries.
        assertTrue(out.contains(start + "\t" + d2 + "\t" + d1 + "\n"), out);
        assertTrue(out.contains(d2 + "\t" + start + "\t" + d1 + "\n"), out);
        assertTrue(out.contains("pushd: no script is running, so there is no script directory"), out);
        // Inside ps.sql, pushd -s pushes the running script's own folder, sub.
        assertTrue(out.contains(sub + "\t" + d2 + "\t" + start + "\t" + d1 + "\n"), out);
        assertTrue(out.contains("ran ps.sql"), out);
    }

    @Test
    void refusals() throws Exception {
        // Each refusal leaves the session running, so one script checks them all; popd +9 lies
        // beyond the two-entry stack of d1 and start.
        String out = shell("pushd " + dir.resolve("nosuch") + "\npushd " + d1 + "\npopd +9\npopd +x\npushd -n -s\n");
        assertTrue(out.contains("pushd: no such directory"), out);
        assertTrue(out.contains("directory stack index out of range"), out);
        assertTrue(out.contains("popd: invalid number format: x. Please use a number (e.g., popd +2)"), out);
        assertTrue(out.contains("pushd: this combination of options is not supported"), out);
    }
}
