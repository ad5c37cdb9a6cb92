/*
 * Checks each lb command that reads or writes a database by feeding shell lines to Main.run and
 * matching the printed output or the files written. Most tests first build the finished table with
 * plain SQL and mark both changesets as run with changelog-sync. Later commands then work on known
 * history without running the changesets. The last test runs the commands that do need to execute
 * them.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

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

import oracle.dbtools.raptor.newscriptrunner.Main;

/**
 * The lb jobs that work on a database, through the shell's start, on the database stand-in. Each
 * test has a database (service) of its own. The changelog has two changesets: one creates a
 * table, the other adds a column to it.
 */
class LbDatabaseTest {

    /**
     * LbActionLogTest reuses this text and inserts a third changeset before the closing tag, so
     * that closing tag must stay the last element.
     */
    static final String CHANGELOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
            + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
            + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n"
            + "  <changeSet id=\"1\" author=\"tester\">\n"
            + "    <createTable tableName=\"LB_PEOPLE\">\n"
            + "      <column name=\"ID\" type=\"NUMBER(10)\"><constraints primaryKey=\"true\"/></column>\n"
            + "      <column name=\"NAME\" type=\"VARCHAR2(100)\"/>\n"
            + "    </createTable>\n"
            + "  </changeSet>\n"
            + "  <changeSet id=\"2\" author=\"tester\">\n"
            + "    <addColumn tableName=\"LB_PEOPLE\">\n"
            + "      <column name=\"EMAIL\" type=\"VARCHAR2(200)\"/>\n"
            + "    </addColumn>\n"
            + "  </changeSet>\n"
            + "</databaseChangeLog>\n";

    /** The table as both changesets leave it, made with plain SQL. */
    static final String TABLE = "create table lb_people (id number(10) primary key, name varchar2(100), email varchar2(200));\n";

    @TempDir
    static Path dir;

    /** -changelog-file two.xml, found through the search path. */
    static String log;

    /**
     * Runs once for the class: two.xml is written under work, and log names that folder as the
     * search path, so the changelog is found without a cd.
     */
    @BeforeAll
    static void home() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        Path work = Files.createDirectories(dir.resolve("work"));
        Files.writeString(work.resolve("two.xml"), CHANGELOG);
        log = " -changelog-file two.xml -search-path " + work;
    }

    /**
     * Each call starts a new shell session with the given lines as UTF-8 input and returns
     * everything printed; the connect string ends in the service name, which the output repeats
     * inside its JDBC URL.
     */
    static String shell(String service, String lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out,
                "scott/tiger@//localhost:1521/" + service);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void statusListsTheChangesetsNotApplied() throws Exception {
        // Nothing has run on lbstatus yet, so both changesets are pending and are listed as
        // file::id::author.
        String out = shell("lbstatus", "lb status" + log + "\n");
        assertTrue(out.contains("2 changesets have not been applied to SCOTT@jdbc:oracle:thin:@//localhost:1521/lbstatus"), out);
        assertTrue(out.contains("two.xml::1::tester") && out.contains("two.xml::2::tester"), out);
    }

    @Test
    void validateFindsNoErrors() throws Exception {
        String out = shell("lbvalidate", "lb validate" + log + "\n");
        assertTrue(out.contains("No validation errors found."), out);
    }

    @Test
    void updateSqlPrintsTheChangesets() throws Exception {
        String out = shell("lbupdatesql", "lb update-sql" + log + "\n");
        assertTrue(out.contains("-- Changeset two.xml::1::tester"), out);
        assertTrue(out.contains("CREATE TABLE SCOTT.LB_PEOPLE (ID NUMBER(10) NOT NULL, NAME VARCHAR2(100)"), out);
        assertTrue(out.contains("ALTER TABLE SCOTT.LB_PEOPLE ADD EMAIL VARCHAR2(200);"), out);
        assertTrue(out.contains("INSERT INTO SCOTT.DATABASECHANGELOG"), out);
        // only printed: the table is not made
        String count = shell("lbupdatesql", "select count(*) made from user_tables where table_name = 'LB_PEOPLE';\n");
        assertTrue(count.matches("(?s).*MADE\\s*\\n-+\\s*\\n\\s*0\\s*\\n.*"), count);
    }

    @Test
    void changelogSyncMarksBothChangesetsRan() throws Exception {
        // TABLE builds what both changesets would build, changelog-sync records them as run
        // without executing them, then status reports nothing pending and history shows rows for
        // ids 1 and 2.
        String out = shell("lbsync", TABLE + "lb changelog-sync" + log + "\nlb status" + log + "\nlb history\n");
        assertTrue(out.contains("SCOTT@jdbc:oracle:thin:@//localhost:1521/lbsync is up to date"), out);
        assertTrue(out.contains("| two.xml        | tester           | 1            |"), out);
        assertTrue(out.contains("| two.xml        | tester           | 2            |"), out);
    }

    @Test
    void tagMarksTheLastChangeset() throws Exception {
        // The tag is put on the most recently run row, so when ordered by orderexecuted, the row
        // with id 2 carries v1.
        String out = shell("lbtag", TABLE + "lb changelog-sync" + log + "\nlb tag -tag v1\n"
                + "select id, tag from databasechangelog order by orderexecuted;\n");
        assertTrue(out.contains("Successfully tagged 'SCOTT@jdbc:oracle:thin:@//localhost:1521/lbtag'"), out);
        assertTrue(out.matches("(?s).*\\n2\\s+v1\\s*\\n.*"), out);
    }

    @Test
    void rollbackCountDropsTheAddedColumn() throws Exception {
        // Rolling back one changeset undoes the last one, the addColumn, whose rollback drops
        // EMAIL. TABLE had to create EMAIL beforehand because changelog-sync runs no DDL. Status
        // then counts one pending changeset.
        String out = shell("lbrollback", TABLE + "lb changelog-sync" + log + "\nlb rollback-count -count 1" + log + "\n"
                + "select column_name from user_tab_columns where table_name = 'LB_PEOPLE';\nlb status" + log + "\n");
        assertTrue(out.contains("Rolling Back Changeset: two.xml::2::tester"), out);
        // The output is cut at the query's heading, so the EMAIL check skips the rollback messages
        // printed before it.
        String columns = out.substring(out.indexOf("COLUMN_NAME"));
        assertTrue(columns.contains("NAME") && !columns.contains("EMAIL"), out);
        assertTrue(out.contains("1 changeset has not been applied"), out);
    }

    @Test
    void clearChecksumsEmptiesTheChecksums() throws Exception {
        // After clearing, both synced rows have a null MD5SUM, so the count under EMPTY is 2.
        String out = shell("lbchecksums", TABLE + "lb changelog-sync" + log + "\nlb clear-checksums\n"
                + "select count(*) empty from databasechangelog where md5sum is null;\n");
        assertTrue(out.contains("Operation completed successfully."), out);
        assertTrue(out.matches("(?s).*EMPTY\\s*\\n-+\\s*\\n\\s*2\\s*\\n.*"), out);
    }

    @Test
    void listLocksAndReleaseLocks() throws Exception {
        // A new database holds no lock, and releasing locks still reports success.
        String out = shell("lblocks", "lb list-locks\nlb release-locks\n");
        assertTrue(out.contains("Database change log locks for SCOTT@jdbc:oracle:thin:@//localhost:1521/lblocks"), out);
        assertTrue(out.contains(" - No locks"), out);
        assertTrue(out.contains("Successfully released all database change log locks for 'SCOTT@jdbc:oracle:thin:@//localhost:1521/lblocks'"), out);
    }

    @Test
    void snapshotDescribesTheTable() throws Exception {
        // VARCHAR(200 BYTE) is how the snapshot describes the EMAIL column.
        String out = shell("lbsnapshot", TABLE + "lb snapshot\n");
        assertTrue(out.contains("Database snapshot for jdbc:oracle:thin:@//localhost:1521/lbsnapshot"), out);
        assertTrue(out.contains("liquibase.structure.core.Table:\n        LB_PEOPLE"), out);
        assertTrue(out.contains("type: VARCHAR(200 BYTE)"), out);
    }

    @Test
    void diffAgainstASecondDatabase() throws Exception {
        // lbdiffref is another service, never given the table, and serves as the reference;
        // LB_PEOPLE exists only on the target, so it is listed as unexpected along with its
        // columns.
        String out = shell("lbdiff", TABLE + "lb diff -reference-url jdbc:oracle:thin:@//localhost:1521/lbdiffref"
                + " -reference-username scott -reference-password tiger\n");
        assertTrue(out.contains("Reference Database: SCOTT @ jdbc:oracle:thin:@//localhost:1521/lbdiffref"), out);
        assertTrue(out.contains("Unexpected Table(s): \n     LB_PEOPLE"), out);
        assertTrue(out.contains("     SCOTT.LB_PEOPLE.EMAIL"), out);
    }

    @Test
    void dbDocWritesTheDocumentation() throws Exception {
        Path docs = dir.resolve("docs");
        String out = shell("lbdoc", "lb db-doc" + log + " -output-directory " + docs + "\n");
        assertTrue(out.contains("Operation completed successfully."), out);
        assertTrue(Files.isRegularFile(docs.resolve("index.html")), out);
        assertTrue(Files.isDirectory(docs.resolve("pending")), out);
    }

    @Test
    void diffChangelogWritesTheChanges() throws Exception {
        Path file = dir.resolve("diff.xml");
        // The written changelog would make the target match the empty reference, so it drops the
        // table that only the target holds.
        String out = shell("lbdiffcl", TABLE + "lb diff-changelog -reference-url jdbc:oracle:thin:@//localhost:1521/lbdiffclref"
                + " -reference-username scott -reference-password tiger -changelog-file " + file + "\n");
        assertTrue(out.contains("File generated: " + file), out);
        assertTrue(Files.readString(file).contains("<dropTable tableName=\"LB_PEOPLE\"/>"), out);
    }

    /**
     * lb update first brings the code's own action log table up to date (made from SXML through the
     * stand-in's DBMS_METADATA), then applies the changesets; generate-db-object writes the table's
     * SXML. generate-schema first creates its PL/SQL package, which ends at the database's error.
     */
    @Test
    void jobsNeedingTheEngineEndAtItsError() throws Exception {
        // A count of 1 shows that update, unlike update-sql, really created LB_PEOPLE.
        String out = shell("lbupdate", "lb update" + log + "\n"
                + "select count(*) made from user_tables where table_name = 'LB_PEOPLE';\n");
        assertTrue(out.contains("Liquibase: Update has been successful."), out);
        assertTrue(out.matches("(?s).*MADE\\s*\\n-+\\s*\\n\\s*1\\s*\\n.*"), out);

        out = shell("lbgenerate", TABLE + "lb generate-db-object -object-type table -object-name LB_PEOPLE\n");
        Path gen = Path.of(System.getProperty("user.dir"), "lb_people_table.xml"); // written to the working folder
        String xml = Files.readString(gen);
        // The file is written to the process's working folder, outside the temp directory, so it
        // is deleted as soon as it has been read.
        Files.delete(gen);
        assertTrue(xml.contains("<n0:createSxmlObject objectName=\"LB_PEOPLE\" objectType=\"TABLE\""), xml);
        assertTrue(xml.contains("<DATATYPE>VARCHAR2</DATATYPE>"), xml);

        // generate-schema stops at ORA-00900, after printing the start of the package it tried to
        // create.
        out = shell("lbgenerate", "lb generate-schema\n");
        assertTrue(out.contains("ORA-00900: invalid SQL statement"), out);
        assertTrue(out.contains("create or replace package DATABASECHANGELOG_EXPORT_PKG as"), out);
    }
}
