/*
 * These tests exercise shell commands that need no database connection. Each test feeds
 * newline-separated commands as UTF-8 standard input to Main.run and asserts on the captured
 * output. The shell helper is also statically imported by the other test classes in this package.
 * Before the tests run, @BeforeAll points the dbtools.home and dbtools.db.dir properties into a
 * shared temporary directory. Most tests put several commands in one run and then look for each
 * command's message in the combined output.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core's jobs that need no database, fed to the shell's start as standard input. */
class ShellTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    /** Runs the lines through {@link Main#run} and returns what the shell printed. */
    static String shell(String lines, String... args) throws Exception {
        // Main.run writes everything the session prints into this buffer, which the helper returns
        // whole once the run ends.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The extra args go after the two streams; other tests use them to pass a connect string,
        // or a script followed by its arguments.
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        // Decoded with the same charset used to encode the input, so text passes through
        // unchanged.
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpListsTopicsAndShowsPages() throws Exception {
        // The index is reached both by "help" and by "?". An unknown topic is echoed in upper
        // case, so "nosuchtopic" becomes NOSUCHTOPIC in the message.
        String out = shell("help\n");
        assertTrue(out.contains("List of help topics:"), out);
        assertTrue(out.contains("TOSUB"), out);
        assertTrue(shell("?\n").contains("List of help topics:"));
        assertTrue(shell("help set\n").contains("PAGESIZE"));
        assertTrue(shell("help nosuchtopic\n").contains("No help topic found for NOSUCHTOPIC"));
    }

    @Test
    void helpSetAndShowNamespacePrintsItsPage() throws Exception {
        String out = shell("help set feedback\nhelp set serveroutput\nhelp set describe\nhelp set loggerlevel\n"
                + "help set errorlogging\nhelp show pagesize\n");
        assertFalse(out.contains("No help topic found"), out);
        assertTrue(out.contains("Usage: SET FEEDBACK ON|OFF|ONLY|<n> [SQL_ID]"), out);
        assertTrue(out.contains("Shows the output of DBMS_OUTPUT"), out);
        assertTrue(out.contains("Sets how DESCRIBE shows objects."), out);
        assertTrue(out.contains("Sets the level of the Java loggers of the shell."), out);
        assertTrue(out.contains("Records the errors of SQL, PL/SQL and shell commands in a table."), out);
        assertTrue(out.contains("Sets the table that receives the errors."), out);
        assertTrue(out.contains("show PAGE[SIZE]"), out);
    }

    @Test
    void helpDisconnectByNameAndAbbreviation() throws Exception {
        // Both the full name and the abbreviation "disc" must resolve to the same page. The
        // pattern has no leading .*, so the output must begin with that page's text and contain it
        // twice.
        String out = shell("help disconnect\nhelp disc\n");
        assertFalse(out.contains("No help topic found"), out);
        assertTrue(out.matches("(?s)DISCONNECT commits pending changes.*DISCONNECT commits pending changes.*"), out);
    }

    @Test
    void setAndShowSettings() throws Exception {
        // The invalid value "abc" gives an error but does not stop the run, so the later SET
        // FEEDBACK and SHOW FEEDBACK still print. SHOW PAGESIZE prints in lower case, while SHOW
        // FEEDBACK prints in upper case.
        String out = shell("set pagesize 20\nshow pagesize\nset pagesize abc\nset feedback off\nshow feedback\n");
        assertTrue(out.contains("pagesize 20"), out);
        assertTrue(out.contains("The page size must be a number."), out);
        assertTrue(out.contains("FEEDBACK OFF"), out);
        // A separate run, so SHOW ALL reflects only this session's linesize; names in its listing
        // are padded to a column.
        String all = shell("set linesize 123\nshow all\n");
        assertTrue(all.contains("linesize              123"), all);
        assertTrue(all.contains("describe DEPTH 1"), all);
    }

    @Test
    void emptyAndQuoteOnlyLiterals() throws Exception {
        // An empty literal is rejected. In '''' the doubled quote inside the quotes stands for one
        // quote, so the value becomes a single ' character.
        String empty = shell("set appinfo ''\n");
        assertTrue(empty.contains("SET APPINFO needs a value"), empty);
        String quote = shell("set appinfo ''''\nshow appinfo\n");
        assertTrue(quote.contains("set to \"'\""), quote);
    }

    @Test
    void argumentFillsSubstitution() throws Exception {
        // With no script arguments given, ARGUMENT 1 DEFAULT supplies hello for &1.
        String out = shell("argument 1 default hello\nprompt value=&1\n");
        assertTrue(out.contains("value=hello"), out);
    }

    @Test
    void setXQueryChecksItsOptions() throws Exception {
        // The output must begin with the usage text, so nothing may be printed before the first
        // usage message; the unknown option name is reported in quotes.
        String out = shell("set xquery node byvalue\nset xquery ordering bogus\nset xquery foo x\n");
        assertTrue(out.startsWith("Usage: SET XQUERY {BASEURI text"), out);
        assertTrue(out.contains("Unknown SET option \"foo\""), out);
    }

    @Test
    void setTnsReadsTheFolder() throws Exception {
        // The folder must hold a tnsnames.ora before SET TNS is given; the confirmation echoes the
        // folder path.
        Path tns = Files.createDirectories(dir.resolve("tns"));
        Files.writeString(tns.resolve("tnsnames.ora"),
                "LOCALPDB = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=freepdb1)))\n");
        String out = shell("set tns " + tns + "\n");
        assertTrue(out.contains("TNS_ADMIN set to: " + tns), out);
    }

    @Test
    void showReports() throws Exception {
        // The expected Java version is read from the same JVM that runs the shell, so the check
        // holds on any JDK. The default prompt ends in two spaces.
        String out = shell("show java\nshow scripts\nshow sqlprompt\nshow connection\n");
        assertTrue(out.contains("java.version= " + System.getProperty("java.version")), out);
        assertTrue(out.contains("No script is currently active"), out);
        assertTrue(out.contains("sqlprompt \"SQL>  \""), out);
        assertTrue(out.contains("Not connected."), out);
    }

    @Test
    void connectorPropertySetAndShow() throws Exception {
        // A valid wallet zip is set and shown, then a path that does not exist is set and must be
        // reported as invalid.
        Path zip = dir.resolve("wallet.zip");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
            z.putNextEntry(new java.util.zip.ZipEntry("tnsnames.ora"));
            z.write("W = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=w)))\n".getBytes());
        }
        String out = shell("set cloudconfig " + zip + "\nshow cloudconfig\nset cloudconfig " + dir.resolve("none.zip") + "\n");
        assertTrue(out.contains("cloudconfig: " + zip), out);
        assertTrue(out.contains("Invalid cloud wallet: " + dir.resolve("none.zip")), out);
    }

    @Test
    void codescanOfAFolder() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Files.writeString(src.resolve("a.sql"), "select * from emp where comm = null;\n"
                + "create or replace procedure p(n varchar2) is\nbegin\n"
                + "  execute immediate 'select * from t where x = ' || n;\nexception when others then null;\nend;\n/\n");
        Path md = dir.resolve("scan.md");
        // Six scans: plain text, JSON, markdown written to a file, with BP-1 ignored, the rule
        // list, and a folder that does not exist.
        String out = shell("codescan -path " + src + "\ncodescan -path " + src + " -format json\n"
                + "codescan -path " + src + " -format markdown -output " + md + "\ncodescan -path " + src + " -ignore BP-1\n"
                + "codescan -list-rules\ncodescan -path " + dir.resolve("nosuch") + "\n");
        assertTrue(out.contains("Warning (1,30): BP-1"), out);
        assertTrue(out.contains("\"ruleNo\": \"PSR-1\""), out);
        assertTrue(out.contains("1 files, 2 total distinct warnings"), out);
        assertTrue(out.contains("PSR-4: DELETE or UPDATE without WHERE clause"), out);
        assertTrue(out.contains("Directory " + dir.resolve("nosuch") + " does not exist"), out);
        // The markdown scan writes to the file rather than to the output, so its result is read
        // from disk.
        assertTrue(Files.readString(md).contains("- **BP-2** (line 5, column 11)"));
    }

    @Test
    void unknownCommandIsReported() throws Exception {
        // The unknown command's first word is reported with code SP2-0042, and no Java exception
        // text may leak into the output.
        String out = shell("foo bar\n");
        assertTrue(out.contains("SP2-0042: unknown command \"foo\""), out);
        assertFalse(out.contains("Exception"), out);
    }
}
