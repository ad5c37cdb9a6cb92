/*
 * These tests connect on start by passing URL as the shell's argument, so each output starts with
 * the connect message. They then run PL/SQL, bind variables, DDL and dictionary queries, and match
 * the printed rows with contains or (?s) patterns. The home and database folders go under a shared
 * temporary directory, as in the other shell tests.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static oracle.dbtools.raptor.newscriptrunner.ShellTest.shell;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The package calls, binds and dictionary views the shell's jobs rest on, served by the database stand-in. */
class StandInCallsTest {

    /**
     * The form is user/password@//host:port/service; every test passes it as the shell's only
     * argument.
     */
    static final String URL = "scott/tiger@//localhost:1521/standin";

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    @Test
    void dbmsOutput() throws Exception {
        // Put_line output appears for both EXEC and an anonymous block while SERVEROUTPUT is on;
        // after it is turned off, 'c' must not print.
        String out = shell("set serveroutput on\nexec dbms_output.put_line('a')\n"
                + "begin\n  dbms_output.put_line('b1');\n  dbms_output.put_line('b2');\nend;\n/\n"
                + "set serveroutput off\nexec dbms_output.put_line('c')\n", URL);
        assertTrue(out.startsWith("Connected.\n"), out);
        assertTrue(out.contains("\na\n") && out.contains("\nb1\nb2\n"), out);
        assertFalse(out.contains("\nc\n") || out.contains("Exception"), out);
    }

    @Test
    void bindAssignments() throws Exception {
        // :x is first set to 'abc'; the block then sets :n to 42 and appends it, so the second
        // PRINT shows abc42.
        String out = shell("variable x varchar2(10)\nvariable n number\nexec :x := 'abc'\nprint x\n"
                + "begin :n := 42; :x := :x || :n; end;\n/\nprint x\n", URL);
        assertTrue(out.contains("\nabc\n") && out.contains("\nabc42\n"), out);
    }

    @Test
    void metadataTransformsAndEdition() throws Exception {
        // After SET DDL STORAGE OFF, the row must read false then true. The edition set in the
        // session comes back from SYS_CONTEXT in upper case.
        String out = shell("set ddl storage off\nselect @DBMS_METADATA_STORAGE s, @DBMS_METADATA_PRETTY p from dual;\n"
                + "alter session set edition = ora$base;\nselect sys_context('USERENV', 'CURRENT_EDITION_NAME') e from dual;\n", URL);
        assertFalse(out.contains("could not be applied."), out);
        assertTrue(out.matches("(?s).*\nfalse +true\n.*") && out.contains("\nORA$BASE\n"), out);
    }

    @Test
    void dictionaryViews() throws Exception {
        // The two count queries must each print 0. Because v1 selects from t1, the dependency join
        // returns T1 as v1's referenced object.
        String out = shell("show parameters mode\nselect count(*) n from all_annotations_usage;\n"
                + "select (select count(*) from all_scheduler_jobs) + (select count(*) from all_mview_logs) n from dual;\n"
                + "create table t1 (id number);\ncreate view v1 as select id from t1;\n"
                + "select o.object_name from public_dependency d join all_objects o on o.object_id = d.referenced_object_id"
                + " join all_objects v on v.object_id = d.object_id where v.object_name = 'V1';\n", URL);
        assertTrue(out.matches("(?s).*\nmode +string +Oracle\n.*"), out);
        // {2} requires two lines that end in 0 before the T1 line.
        assertTrue(out.matches("(?s)(.*\n *0\n){2}.*\nT1\n.*"), out);
    }

    @Test
    void connectByOnPublicDependency() throws Exception {
        // h2 depends on h1 and h3 on h2. START WITH picks the row that references H1 (level 1),
        // and CONNECT BY follows it to h3's row (level 2).
        String out = shell("create table h1 (id number);\ncreate view h2 as select id from h1;\ncreate view h3 as select id from h2;\n"
                + "select object_id, referenced_object_id, level from public_dependency\nstart with referenced_object_id in"
                + " (select object_id from all_objects where object_name = 'H1')\n"
                + "connect by nocycle prior object_id = referenced_object_id;\n", URL);
        assertTrue(out.matches("(?s).*LEVEL\n.*\n +\\d+ +\\d+ +1\n +\\d+ +\\d+ +2\n.*"), out);
    }

    @Test
    void posixRegexClasses() throws Exception {
        // The user SCOTT is all upper case, so it matches and is printed lower case; in 'aB1' both
        // B and 1 fall in the class, giving a__.
        String out = shell("select case when regexp_like(user, '^[[:upper:]]+$') then lower(user) else user end p,"
                + " regexp_replace('aB1', '[[:digit:][:upper:]]', '_') r from dual;\n", URL);
        assertTrue(out.contains("\nscott a__\n"), out);
    }
}
