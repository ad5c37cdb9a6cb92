/*
 * These tests drive the SQL shell's COPY command by feeding it a script as an in-memory stream and
 * checking the text it prints. A static setup step points the home and database directories into a
 * JUnit temporary directory, then seeds table T1 with three rows in database A and runs a trivial
 * query against database B. That directory and its data are shared by every test in the class, so
 * each test writes to its own target tables (T2 to T5, E2) to keep from colliding with the others.
 * The helper `shell` is the only way the tests reach the shell, and its optional arguments choose
 * a startup connection.
 */
package oracle.dbtools.extension.copy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** COPY between two stand-in databases, through the shell's start. */
class CopyTest {

    /**
     * Connect strings in user/password@service form; the first test checks that the password part
     * never appears in any COPY output, where the source is shown as user@service only.
     */
    static final String A = "scott/tiger@//localhost:1521/a";
    static final String B = "scott/tiger@//localhost:1521/b";

    @TempDir
    static Path dir;

    @BeforeAll
    static void databases() throws Exception {
        // Both properties are set before the first call to `shell`, so every shell run in the
        // class works under the same home and database directories.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        // T1 gets rows 1, 2 and 3, the data every COPY test selects from; the explicit commit
        // makes the rows visible to later, separate shell runs.
        shell("create table t1(id number(5), name varchar2(20));\ninsert into t1 values (1, 'one');\n"
                + "insert into t1 values (2, 'two');\ninsert into t1 values (3, 'three');\ncommit;\n", A);
        // Only a connection to B is made here, before any test copies into it.
        shell("select 1 from dual;\n", B);
    }

    /**
     * Encodes the script as UTF-8, runs the shell over it and returns everything it printed,
     * decoded as UTF-8; with no args the shell starts without a connection.
     */
    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void copyCreatesTheTableInTheOtherDatabase() throws Exception {
        String copy = "copy from " + A + " to " + B + " create t2 using select * from t1\n";
        // The same command runs twice: the first run creates T2 and copies three rows, and the
        // second is refused because T2 now exists.
        String out = shell(copy + copy);
        assertTrue(out.contains("Table T2 created."), out);
        assertTrue(out.contains("   3 rows selected from scott@//localhost:1521/a."), out);
        assertTrue(out.contains("   3 rows inserted into T2."), out);
        assertTrue(out.contains("   3 rows committed into T2 at scott@//localhost:1521/b."), out);
        assertTrue(out.contains("Table T2 already exists; use APPEND, INSERT or REPLACE."), out);
        assertFalse(out.contains("tiger"), out);
        // Reading back from B in id order proves the rows arrived, with `(?s)` letting the match
        // span lines and `\s+` absorbing the column padding.
        String rows = shell("select name from t2 order by id;\n", B);
        assertTrue(rows.matches("(?s).*one\\s+two\\s+three.*"), rows);
    }

    @Test
    void appendInsertReplaceAndTheCurrentConnection() throws Exception {
        // A is the startup connection, so commands without FROM read from it. The steps are:
        // create T3 with rows 1–2; append all 3 rows; insert into the missing T4 (refused);
        // replace T3 with row 1; a column list of one against a two-column query (refused); a
        // one-column query against the two-column T3 (refused). T3 therefore ends with one row.
        String out = shell("copy to " + B + " create t3 using select * from t1 where id < 3\n"
                + "copy to " + B + " append t3 using select * from t1\n"
                + "copy to " + B + " insert t4 using select * from t1\n"
                + "copy to " + B + " replace t3 using select * from t1 where id = 1\n"
                + "copy to " + B + " insert t3 (id) using select * from t1\n"
                + "copy to " + B + " insert t3 using select id from t1\n", A);
        assertTrue(out.contains("   2 rows selected from DEFAULT HOST connection."), out);
        assertTrue(out.contains("   3 rows inserted into T3."), out);
        assertTrue(out.contains("Table T4 does not exist; use APPEND, CREATE or REPLACE."), out);
        assertTrue(out.contains("   1 rows inserted into T3."), out);
        assertTrue(out.contains("The column list names 1 columns but the query returns 2."), out);
        assertTrue(out.contains("The query returns 1 columns, fewer than the 2 columns of table T3."), out);
        String rows = shell("select count(*) as n from t3;\n", B);
        // Expects the header N, its dashed underline and then the count 1.
        assertTrue(rows.matches("(?s).*N\\s+-+\\s+1\\s.*"), rows);
    }

    @Test
    void arraysizeAndCopycommitShapeTheBatches() throws Exception {
        // With an array size of 2 and a commit after every bind, the three rows go in batches of 2
        // and 1, giving a progress line after the first two rows and a final line after the third.
        String out = shell("set arraysize 2\nset copycommit 1\ncopy to " + B + " create t5 using select * from t1\n", A);
        assertTrue(out.contains("Array fetch/bind size is 2. (arraysize is 2)"), out);
        assertTrue(out.contains("Will commit after every 1 array binds. (copycommit is 1)"), out);
        assertTrue(out.contains("   2 rows committed into T5."), out);
        assertTrue(out.contains("   3 rows committed into T5 at scott@//localhost:1521/b."), out);
    }

    @Test
    void createKeepsDateColumns() throws Exception {
        // CREATE must carry the DATE type across, so DESC shows HIRED as DATE and the value prints
        // in the shell's default DD-MON-RR form.
        shell("create table e1 (id number, hired date);\ninsert into e1 values (1, date '2021-03-04');\ncommit;\n", A);
        shell("copy to " + B + " create e2 using select id, hired from e1\n", A);
        String out = shell("desc e2\nselect hired from e2;\n", B);
        assertTrue(out.matches("(?s).*HIRED +DATE\n.*04-MAR-21.*"), out);
    }

    @Test
    void refusals() throws Exception {
        // Four refusals in turn: no FROM or TO, an unknown mode keyword, no USING query (usage
        // text), and a bad password, whose error names the source without the password.
        String out = shell("copy create t9 using select * from t1\n"
                + "copy to " + B + " merge t9 using select * from t1\n"
                + "copy to " + B + " create t9\n"
                + "copy from scott/wrong@//localhost:1521/a to " + B + " create t9 using select * from t1\n", A);
        assertTrue(out.contains("COPY needs a FROM database, a TO database or both."), out);
        assertTrue(out.contains("Unknown COPY option merge: use APPEND, CREATE, INSERT or REPLACE."), out);
        assertTrue(out.contains("Usage: COPY {FROM db | TO db | FROM db TO db}"), out);
        assertTrue(out.contains("COPY could not connect to scott@//localhost:1521/a: ORA-01017"), out);
    }
}
