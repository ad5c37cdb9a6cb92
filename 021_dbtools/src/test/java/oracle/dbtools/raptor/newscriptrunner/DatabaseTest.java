/*
 * Runs SQL statements and shell commands through ShellTest.shell, most of the time passing URL as
 * the start-up connection, and asserts on the printed text. Tests cover query output and row
 * layout, the output formats, session settings, saved, named and TNS connections, aliases, binds,
 * describe and DDL. Tests using URL pick distinct table names (t, csv1, fmt1, page1 and so on),
 * and the home and db folders are set once for the class.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static oracle.dbtools.raptor.newscriptrunner.ShellTest.shell;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.save.ConnectionsFolderManager;

/** The core's database jobs, on the database stand-in, through the shell's start. */
class DatabaseTest {

    /**
     * Passed as the start-up argument, so each script runs already connected as scott.
     */
    static final String URL = "scott/tiger@//localhost:1521/coretest";

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        // Set before any shell run, so every test uses the same folders under dir.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    @Test
    void sqlLinesRunOnTheConnection() throws Exception {
        // The last line queries a table that does not exist, to check the error text.
        String out = shell("create table t (id number, name varchar2(20));\n"
                + "insert into t values (1, 'a');\ninsert into t values (2, 'b');\ncommit;\n"
                + "select * from t order by id;\nselect * from nosuch;\n", URL);
        assertTrue(out.contains("Connected."), out);
        assertTrue(out.contains("Table T created."), out);
        assertTrue(out.contains("1 row inserted."), out);
        // (?s) lets .* span lines. Numbers are right-aligned under a dash line as wide as the
        // header, giving " 1 a".
        assertTrue(out.matches("(?s).*ID NAME\\s+-- ----\\s+ 1 a\\s+ 2 b.*"), out);
        assertTrue(out.contains("ORA-00942: table or view does not exist"), out);
    }

    @Test
    void sqlformatPropertyPrintsThroughTheFormatters() throws Exception {
        // Quoted CSV is expected for schema-info, while the select that follows still prints the
        // default layout.
        String out = shell("create table csv1 (id number, name varchar2(5));\ninsert into csv1 values (1, 'a');\n"
                + "schema-info -format csv\nselect * from csv1;\n", URL);
        assertTrue(out.contains("\"OWNER\",\"OBJECT_TYPE\",\"OBJECT_NAME\""), out);
        assertTrue(out.contains("\"SCOTT\",\"TABLE\",\"CSV1\""), out);
        assertTrue(out.matches("(?s).*ID NAME\\s+-- ----\\s+ 1 a.*"), out);
    }

    @Test
    void setSqlformat() throws Exception {
        // The sequence is csv, json, back to default, then an unknown name. The final show must
        // still report DEFAULT, so an unknown name leaves the setting unchanged.
        String out = shell("create table fmt1 (id number, name varchar2(5));\ninsert into fmt1 values (1, 'a');\n"
                + "set sqlformat csv\nselect * from fmt1;\nshow sqlformat\nset sqlformat json\nselect * from fmt1;\n"
                + "set sqlformat default\nselect * from fmt1;\nset sqlformat nosuch\nshow sqlformat\n", URL);
        // Text values are quoted and numbers are not: 1,"a".
        assertTrue(out.contains("\"ID\",\"NAME\"\n1,\"a\"\n"), out);
        assertTrue(out.contains("sqlformat csv\n"), out);
        assertTrue(out.contains("\"items\":[{\"id\":1,\"name\":\"a\"}]}]}\n"), out);
        assertTrue(out.matches("(?s).*ID NAME\\s+-- ----\\s+ 1 a.*"), out);
        assertTrue(out.contains("SQLFORMAT: unknown format nosuch; use DEFAULT or one of"), out);
        assertTrue(out.contains("sqlformat DEFAULT\n"), out);
    }

    @Test
    void delimitedDoublesARightEnclosureThatIsARegexCharacter() throws Exception {
        // The separator is "," and both enclosures are "|", so the "|" inside a|b is doubled to
        // give |a||b|.
        String out = shell("set sqlformat delimited , | |\nselect 'a|b' as x from dual;\n", URL);
        assertTrue(out.contains("|X|\n|a||b|\n"), out);
    }

    @Test
    void headingAndPagesizeShapeTheRows() throws Exception {
        String rows = "create table page1 (id number);\ninsert into page1 select x from system_range(1, 6);\n";
        String q = "select * from page1 order by id;\n";
        // The same six-row query runs with heading off, then heading on with pagesize 0, then with
        // pagesize 4.
        String out = shell(rows + "set heading off\n" + q + "set heading on\nset pagesize 0\n" + q + "set pagesize 4\n" + q, URL);
        String bare = " 1\n 2\n 3\n 4\n 5\n 6\n\n6 rows selected.\n";
        // Both of the first two runs print bare rows plus the count. With pagesize 4, a page holds
        // the two header lines and two rows, so six rows make three pages.
        assertTrue(out.contains("6 rows inserted.\n" + bare + bare + "ID\n--\n 1\n 2\n\nID\n--\n 3\n 4\n\nID\n--\n 5\n 6\n\n"), out);
    }

    @Test
    void feedbackOnlyPrintsTheCountWithoutRows() throws Exception {
        // Six rows are inserted so feedback reports a plural count, while none of the row values
        // may be printed.
        String out = shell("create table only1 (name varchar2(5));\n"
                + "insert into only1 select 'row' || x from system_range(1, 6);\nset feedback only\nselect * from only1;\n", URL);
        assertTrue(out.contains("6 rows selected."), out);
        assertFalse(out.contains("row1"), out);
    }

    @Test
    void connectRefusals() throws Exception {
        // A successful connection to the refusals service comes first, so the two failures below
        // differ only by password and by host.
        shell("select 1 from dual;\n", "owner/pw@//localhost:1521/refusals");
        // No start-up argument is passed here, so both connections come from the script itself.
        String out = shell("connect owner/wrong@//localhost:1521/refusals\n"
                + "connect owner/pw@//otherhost:1521/refusals\n");
        assertTrue(out.contains("ORA-01017: invalid username/password; logon denied"), out);
        assertTrue(out.contains("The Network Adapter could not establish the connection"), out);
    }

    @Test
    void namedAndTnsConnections() throws Exception {
        Path tns = Files.createDirectories(dir.resolve("tns"));
        // The alias LOCALPDB points at the service named, which is the same service the saved
        // connection uses.
        Files.writeString(tns.resolve("tnsnames.ora"),
                "LOCALPDB = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=named)))\n");
        // -savepwd stores the password, so connect -name mine needs no credentials after the
        // disconnect.
        String out = shell("connect -save mine -savepwd scott/tiger@//localhost:1521/named\ndisconnect\n"
                + "connect -name mine\nselect 'via name' from dual;\ndisconnect\n"
                + "set tns " + tns + "\nconnect scott/tiger@LOCALPDB\nselect 'via tns' from dual;\n");
        assertTrue(out.contains("Disconnected from"), out);
        assertTrue(out.contains("via name"), out);
        assertTrue(out.contains("via tns"), out);
    }

    @Test
    void rootConnectionKeepsItsPathAfterAFolderSave() throws Exception {
        shell("connect -save rooted -savepwd scott/tiger@//localhost:1521/named\n");
        // The folder is added after the save, and the saved root connection must still report the
        // path /.
        new ConnectionsFolderManager().addFolder("/work");
        String out = shell("connect -name rooted\nshow connection\n");
        assertTrue(out.contains(" path: /\n"), out);
    }

    @Test
    void sessionSettingsAndReports() throws Exception {
        Path tns = Files.createDirectories(dir.resolve("tnsping"));
        // PINGME names the coretest service that URL uses, so tnsping finds it up.
        Files.writeString(tns.resolve("tnsnames.ora"),
                "PINGME = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=coretest)))\n");
        // With feedback 1, even a one-row result prints its count.
        String out = shell("set autocommit on\nshow autocommit\nset feedback 1\nselect 1 from dual;\nshow parameters\n"
                + "show connection\nset tns " + tns + "\nshow tnsping\n", URL);
        assertTrue(out.contains("autocommit IMMEDIATE"), out);
        assertTrue(out.contains("1 row selected."), out);
        assertTrue(out.matches("(?s).*\nmode +string +Oracle\n.*"), out);
        assertTrue(out.contains("PINGME\n\tOK: the database is up."), out);
    }

    @Test
    void bindIntoSubstitution() throws Exception {
        // The bind b holds 'hi', tosub copies it into substitution variable s, and prompt expands
        // &s.
        String out = shell("variable b varchar2(10) = 'hi'\nprint b\ntosub s=:b\nprompt got &s\n", URL);
        assertTrue(out.contains("got hi"), out);
    }

    @Test
    void aliasDefineRunListDrop() throws Exception {
        // The alias is defined, run by its name, listed, dropped and listed again.
        String out = shell("alias a1=select 42 as answer from dual;\na1\nalias list\nalias drop a1\nalias list\n", URL);
        assertTrue(out.contains("Alias a1 created."), out);
        assertTrue(out.matches("(?s).*ANSWER\\s+------\\s+42.*"), out);
        assertTrue(out.contains("Alias a1 dropped."), out);
    }

    @Test
    void injectionWarningOnPlsqlWhenCodescanIsOn() throws Exception {
        // The procedure concatenates parameter n into dynamic SQL. It is created twice: once with
        // the sqlinjection scan on and once with all scans off.
        String proc = "create or replace procedure p(n varchar2) is\nbegin\n"
                + "  execute immediate 'select * from t where x = ' || n;\nend;\n/\n";
        String out = shell("set codescan sqlinjection on\n" + proc + "set codescan all off\n" + proc
                + "set codescan bogus on\n", URL);
        assertTrue(out.contains("security warning: Possible SQL injection: parameter N flows into EXECUTE IMMEDIATE"), out);
        // The first and last index being equal means the warning appears exactly once, from the
        // first creation.
        assertTrue(out.indexOf("security warning") == out.lastIndexOf("security warning"), out);
        assertTrue(out.contains("Usage: SET CODESCAN {ALL | SQLINJECTION"), out);
    }

    @Test
    void describeGivesTheDatabaseTypes() throws Exception {
        // The primary-key column is described as NOT NULL, and the precision and scale are kept.
        String out = shell("create table dept (deptno number(4) primary key, dname varchar2(30), amt number(10,2), hired date);\n"
                + "desc dept\n", URL);
        assertTrue(out.matches("(?s).*DEPTNO NOT NULL NUMBER\\(4\\)\nDNAME +VARCHAR2\\(30\\)\nAMT +NUMBER\\(10,2\\)\nHIRED +DATE\n.*"), out);
    }

    @Test
    void describeShowsOnlyTheNamedTable() throws Exception {
        // dx1 differs from d_1 only where d_1 has its underscore, and dsc.d_1 has the same name in
        // another schema. Neither's columns B or C may appear.
        String out = shell("create table d_1 (a number);\ncreate table dx1 (b number);\ncreate schema dsc;\n"
                + "create table dsc.d_1 (c number);\ndesc d_1\n", URL);
        assertTrue(out.matches("(?s).*\nA +NUMBER\n.*"), out);
        assertFalse(out.matches("(?s).*\n[BC] +NUMBER\n.*"), out);
    }

    @Test
    void createUniqueIndexFeedbackNamesTheIndex() throws Exception {
        String out = shell("create table ui_t (id number);\ncreate unique index ui_i on ui_t (id);\n", URL);
        assertTrue(out.contains("Index UI_I created."), out);
    }

    @Test
    void formatsWriteNullsAndDates() throws Exception {
        // Row 1 holds nulls and row 2 a date, printed through the insert, json and csv formats in
        // turn.
        String out = shell("create table nd (id number, name varchar2(5), d date);\ninsert into nd values (1, null, null);\n"
                + "insert into nd values (2, 'b', date '2021-03-04');\nset sqlformat insert\nselect * from nd order by id;\n"
                + "set sqlformat json\nselect * from nd order by id;\nset sqlformat csv\nselect * from nd order by id;\n", URL);
        assertTrue(out.contains("Insert into ND (ID,NAME,D) values (1,null,null);"), out);
        // The date 2021-03-04 is written as to_date('04-MAR-21','DD-MON-RR').
        assertTrue(out.contains("Insert into ND (ID,NAME,D) values (2,'b',to_date('04-MAR-21','DD-MON-RR'));"), out);
        assertTrue(out.contains("{\"name\":\"ID\",\"type\":\"NUMBER\"},{\"name\":\"NAME\",\"type\":\"VARCHAR2\"},"
                + "{\"name\":\"D\",\"type\":\"DATE\"}"), out);
        assertTrue(out.contains("{\"id\":1,\"name\":null,\"d\":null}"), out);
        assertTrue(out.contains("\n2,\"b\",04-MAR-21\n"), out);
    }

    @Test
    void ddlPrintsTheTable() throws Exception {
        // The DDL names the owner and table in quotes, with the column on a tab-indented line.
        String out = shell("create table d1 (id number);\nddl d1\n", URL);
        assertTrue(out.contains("CREATE TABLE \"SCOTT\".\"D1\" \n   (\t\"ID\" NUMBER\n   )"), out);
    }
}
