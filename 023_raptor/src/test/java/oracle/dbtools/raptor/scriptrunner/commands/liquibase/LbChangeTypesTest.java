/*
 * Writes changelogs that use the Oracle extension change types and runs the shell on them.
 * Validate must accept every type. A procedure changeset must reach the database as CREATE OR
 * REPLACE text. Output from generate-db-object must build or alter a table on another database and
 * keep view text unchanged. Both changelogs are built once in a shared work folder, and each test
 * connects under its own service names.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The change types lb's generators write, the shell exiting after generate-db-object, and the
 * ENGINE help; through the shell's start, on the database stand-in, one service per test.
 */
class LbChangeTypesTest {

    /**
     * Opens the root element and binds the n0 prefix to the Oracle extension namespace that each
     * written change element uses; the root is left open so callers append changesets and then the
     * closing tag.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\"\n"
            + " xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
            + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n";

    /** Change type, object type, name and source of a changeset of each type the generators write. */
    static final String[][] TYPES = {
        {"createSxmlObject", "TABLE", "T2", "<TABLE xmlns=\"http://xmlns.oracle.com/ku\" version=\"1.0\"><SCHEMA>SCOTT</SCHEMA>"
                + "<NAME>T2</NAME><RELATIONAL_TABLE><COL_LIST><COL_LIST_ITEM><NAME>ID</NAME><DATATYPE>NUMBER</DATATYPE>"
                + "</COL_LIST_ITEM></COL_LIST></RELATIONAL_TABLE></TABLE>"},
        {"createOracleComment", "COMMENT", "T", "COMMENT ON TABLE \"T\" IS 'people'"},
        {"createOracleConstraint", "CONSTRAINT", "T_UK", "ALTER TABLE \"T\" ADD CONSTRAINT \"T_UK\" UNIQUE (\"NAME\")"},
        {"createOracleRefConstraint", "REF_CONSTRAINT", "T_FK", "ALTER TABLE \"T\" ADD CONSTRAINT \"T_FK\" FOREIGN KEY (\"ID\") REFERENCES \"T\" (\"ID\")"},
        {"createOracleDbLink", "DB_LINK", "L1", "CREATE DATABASE LINK \"L1\" USING 'db'"},
        {"createOracleDimension", "DIMENSION", "D1", "CREATE DIMENSION \"D1\" LEVEL l IS (\"T\".\"ID\")"},
        {"createOracleDirectory", "DIRECTORY", "DIR1", "CREATE OR REPLACE DIRECTORY \"DIR1\" AS '/tmp'"},
        {"createOracleFunction", "FUNCTION", "F1", "FUNCTION \"F1\" RETURN NUMBER IS BEGIN RETURN 1; END;"},
        {"createOracleProcedure", "PROCEDURE", "P1", "PROCEDURE \"P1\" IS BEGIN NULL; END;"},
        {"createOraclePackageSpec", "PACKAGE_SPEC", "K1", "PACKAGE \"K1\" IS PROCEDURE p; END;"},
        {"createOraclePackageBody", "PACKAGE_BODY", "K1", "PACKAGE BODY \"K1\" IS PROCEDURE p IS BEGIN NULL; END; END;"},
        {"createOracleTrigger", "TRIGGER", "TR1", "TRIGGER \"TR1\" BEFORE INSERT ON \"T\" BEGIN NULL; END;"},
        {"createOracleTypeSpec", "TYPE_SPEC", "TY1", "TYPE \"TY1\" AS OBJECT (a NUMBER);"},
        {"createOracleTypeBody", "TYPE_BODY", "TY1", "TYPE BODY \"TY1\" AS END;"},
        {"createOracleSynonym", "SYNONYM", "S1", "CREATE OR REPLACE SYNONYM \"S1\" FOR \"T\""},
        {"createOraclePublicSynonym", "SYNONYM", "PS1", "CREATE OR REPLACE PUBLIC SYNONYM \"PS1\" FOR \"T\""},
        {"createOracleJob", "JOB", "J1", "BEGIN DBMS_SCHEDULER.CREATE_JOB(job_name => 'J1', job_type => 'PLSQL_BLOCK'); END;"},
        {"createOracleGrant", "OBJECT_GRANT", "T", "GRANT SELECT ON \"T\" TO \"PUBLIC\""},
        {"runOrdsScript", "SCRIPT", "ORDS", "BEGIN ORDS.ENABLE_SCHEMA; END;"},
    };

    @TempDir
    static Path dir;

    /**
     * Both changelogs are written to this folder; shell() changes into it, so relative changelog
     * names resolve here and generate-db-object writes its files here.
     */
    static Path work;

    @BeforeAll
    static void home() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        work = Files.createDirectories(dir.resolve("work"));
        // all.xml gets one changeset for each TYPES row, in table order, so a single validate run
        // covers every change type.
        StringBuilder all = new StringBuilder(HEAD);
        for (String[] t : TYPES) {
            all.append(changeSet(t[0], t[1], t[2], t[3]));
        }
        Files.writeString(work.resolve("all.xml"), all + "</databaseChangeLog>\n");
        // TYPES[8] is the createOracleProcedure row; the row array is passed as changeSet's
        // varargs, so proc.xml holds only that changeset.
        Files.writeString(work.resolve("proc.xml"), HEAD + changeSet(TYPES[8]) + "</databaseChangeLog>\n");
    }

    /**
     * Builds one changeset from a TYPES row: t[0] is both the changeset id and the element name,
     * t[1] the objectType, t[2] the objectName and t[3] the source inside CDATA. For the procedure
     * row this gives id createOracleProcedure, element n0:createOracleProcedure, objectName P1 and
     * objectType PROCEDURE; the owner is always SCOTT and replaceIfExists is always true.
     */
    static String changeSet(String... t) {
        return " <changeSet id=\"" + t[0] + "\" author=\"me\">\n  <n0:" + t[0] + " objectName=\"" + t[2]
                + "\" objectType=\"" + t[1] + "\" ownerName=\"SCOTT\" sourceType=\"STRING\" replaceIfExists=\"true\">\n"
                + "   <n0:source><![CDATA[" + t[3] + "]]></n0:source>\n  </n0:" + t[0] + ">\n </changeSet>\n";
    }

    /**
     * Puts a cd into work ahead of the caller's lines, so everything after it runs in that folder.
     */
    static String shell(String service, String lines) throws Exception {
        return LbDatabaseTest.shell(service, "cd " + work + "\n" + lines);
    }

    @Test
    void validateKnowsEveryWrittenType() throws Exception {
        // Table t is made first; the test asserts that no extension element is reported as an
        // unknown change type and that validation finds no errors.
        String out = shell("lbtypes", "create table t (id number primary key, name varchar2(20));\n"
                + "lb validate -changelog-file all.xml\n");
        assertFalse(out.contains("Unknown change type"), out);
        assertTrue(out.contains("No validation errors found."), out);
    }

    @Test
    void procedureChangesetReachesTheDatabase() throws Exception {
        // The database answers this statement with error 900; the test relies on the failure
        // message, which quotes the statement that was sent: the changeset source with CREATE OR
        // REPLACE put in front.
        String out = shell("lbproc", "lb update -changelog-file proc.xml\n");
        assertTrue(out.contains("[Failed SQL: (900) CREATE OR REPLACE PROCEDURE \"P1\" IS BEGIN NULL; END;]"), out);
    }

    /** The table generate-db-object wrote on one database is made on a second, empty one. */
    @Test
    void generatedTableIsCreatedOnASecondDatabase() throws Exception {
        // The exit ends the session right after generate-db-object, so the thread check below sees
        // the state after a normal shell exit.
        String out = shell("lbgenone", "create table lb_made (id number(10) primary key, name varchar2(30));\n"
                + "lb generate-db-object -object-type table -object-name lb_made\nexit\n");
        assertTrue(out.contains("Changelog created: lb_made_table.xml"), out);
        assertTrue(Files.readString(work.resolve("lb_made_table.xml")).contains("<n0:createSxmlObject objectName=\"LB_MADE\""));
        // The pools generate-db-object starts hold no thread that would keep the shell from exiting.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().matches("(runService|writeService)-Thread-.*") && !t.isDaemon()));
        // lbgentwo is a different service without the table, so the update has to create LB_MADE
        // from the generated SXML; the query then checks the column order and data types.
        out = shell("lbgentwo", "lb update -changelog-file lb_made_table.xml\n"
                + "select column_name, data_type from user_tab_columns where table_name = 'LB_MADE' order by column_id;\n");
        assertTrue(out.contains("Running Changeset: lb_made_table.xml::"), out);
        assertTrue(out.matches("(?s).*\\nID\\s+NUMBER\\s*\\nNAME\\s+VARCHAR2\\s*\\n.*"), out);
    }

    /** The table generate-db-object wrote is diffed onto an older one: each ALTER runs; the same table has nothing to do. */
    @Test
    void generatedTableAltersADifferentOne() throws Exception {
        // Generating from dept and running update-sql against the same table yields no ALTER,
        // because the SXML and the table match.
        String out = shell("lbaltone", "create table dept (deptno number(2), dname varchar2(30), loc varchar2(20));\n"
                + "lb generate-db-object -object-type table -object-name dept\nlb update-sql -changelog-file dept_table.xml\n");
        assertTrue(out.contains("-- Objects are the the same, no work to do"), out);
        // On lbalttwo, dept has a shorter DNAME and no LOC, so the update must widen DNAME and add
        // LOC; NUMBER columns report a data length of 22, which gives DEPTNO 22, DNAME 30 and LOC
        // 20.
        out = shell("lbalttwo", "create table dept (deptno number(2), dname varchar2(10));\nlb update -changelog-file dept_table.xml\n"
                + "select column_name, data_length from user_tab_columns where table_name = 'DEPT' order by column_id;\n");
        assertTrue(out.contains("Update has been successful"), out);
        assertTrue(out.matches("(?s).*\\nDEPTNO\\s+22\\s*\\nDNAME\\s+30\\s*\\nLOC\\s+20\\s*\\n.*"), out);
    }

    /** The SQL changelog generate-db-object writes holds the view's text as it is. */
    @Test
    void sqlChangelogKeepsTheDdlText() throws Exception {
        // The view's literal contains the characters that close an XML CDATA section; with
        // -change-type sql the output is a .sql file, and the test checks that the literal is kept
        // as it is.
        String out = shell("lbgensql", "create view v_cdata as select 'a]]>b' x from dual;\n"
                + "lb generate-db-object -object-type view -object-name v_cdata -change-type sql\n");
        assertTrue(out.contains("Changelog created: v_cdata_view.sql"), out);
        String sql = Files.readString(work.resolve("v_cdata_view.sql"));
        assertTrue(sql.contains("'a]]>b'"), sql);
    }

    @Test
    void engineHelpGivesTheStoredDefault() throws Exception {
        // Help needs no changelog, so this runs without the cd; the ENGINE line must show JDBC in
        // parentheses as the default and must never show SQLCL there.
        String out = LbDatabaseTest.shell("lbhelp", "help lb\n");
        assertTrue(out.contains("<engine> {JDBC|SQLCL} (JDBC)"), out);
        assertFalse(out.contains("(SQLCL)"), out);
    }
}
