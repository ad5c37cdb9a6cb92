/*
 * Runs the project command's database jobs end to end through ProjectTest.shell: export, stage,
 * deploy, dml-diff and a second stage. Each job runs against a database named by appending to DB.
 * The tests run in @Order sequence and share static state: one temp folder, one git repository and
 * its open Git handle. Later tests build on earlier ones, since deploy packs the dist folder that
 * stage committed and the last test branches from the branch stage left checked out. Where the
 * database lacks the SUBOBJECT_NAME column that export and the dependency sort read, the export
 * and stage tests assert the shorter output instead.
 */
package oracle.dbtools.extension.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.dbtools.extension.project.ProjectTest.shell;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.extension.project.commands.export.DbmsMetadata;

/**
 * The project jobs that need a database, through the shell's start, on the database stand-in:
 * export, stage, deploy and dml-diff. One git repository holds the project; the shell's working
 * folder is the JVM's user.dir.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectDatabaseTest {

    /**
     * Connect-string prefix of user/password@//host:port/. The dml-diff test relies on rows
     * written to diffb in one shell call being read by a later one.
     */
    static final String DB = "scott/tiger@//localhost:1521/";

    /**
     * Static, so it is made once and shared by every test; JUnit deletes it after the last one.
     */
    @TempDir
    static Path dir;
    static Path repo;
    static Git git;
    static String startDir;

    @BeforeAll
    static void project() throws Exception {
        // Set before the first shell call so these folders lie inside the temp folder.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        // Saved because the shell's working folder is user.dir; restore puts it back after all
        // tests.
        startDir = System.getProperty("user.dir");
        repo = Files.createDirectories(dir.resolve("repo"));
        // This main branch is the one the stage test later finds protected.
        git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call();
        String out = shell(repo, "project init -name demo -schemas scott\n");
        assertTrue(out.contains("Project created."), out);
        // Commits the generated project so each later diff starts from a committed base.
        commitAll("init");
    }

    @AfterAll
    static void restore() {
        git.close();
        System.setProperty("user.dir", startDir);
    }

    static void commitAll(String message) throws Exception {
        // add "." stages new and changed files. The second call, with setUpdate(true), also stages
        // removals, so deleted sources such as t2.sql are committed as deletions.
        git.add().addFilepattern(".").call();
        git.add().addFilepattern(".").setUpdate(true).call();
        git.commit().setMessage(message).setAuthor("t", "t@t").setCommitter("t", "t@t").call();
    }

    /** A source file as export writes it: the DDL and the snapshot trailer. */
    static void source(String type, String name, String ddl) throws Exception {
        // Type and name are lower-cased and an "s" is added to the type folder. For example,
        // REF_CONSTRAINT ADDR_FK gives src/database/scott/ref_constraints/addr_fk.sql, the path
        // feat4 deletes.
        Path f = repo.resolve("src/database/scott/" + type.toLowerCase() + "s/" + name.toLowerCase() + ".sql");
        Files.createDirectories(f.getParent());
        Files.writeString(f, DbmsMetadata.appendSxmlAndHash("SCOTT", type, name, ddl, "") + "\n");
    }

    static void delete(Path p) throws Exception {
        // Reverse order visits children before their folder, since File.delete removes only empty
        // folders; a missing path is skipped.
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
            }
        }
    }

    @Test
    @Order(1)
    void export() throws Exception {
        // One session creates the objects and then runs export three times with filters. A final
        // export with a bad -threads value checks the usage error.
        String out = shell(repo, "create table t1 (id number primary key, name varchar2(20));\n"
                + "create table t2 (id number, t1id number references t1(id));\n"
                + "create index t2_i on t2(t1id);\n"
                + "create view v1 as select id, name from t1;\n"
                + "project export -list\n"
                + "project export -objects t1,v1 -threads 2\n"
                + "project export -schemas nosuch -list\n"
                + "project export -threads x\n", DB + "expdb");
        assertTrue(out.contains("View V1 created."), out);
        assertTrue(out.contains("Invalid value \"x\""), out);
        assertTrue(out.contains("For more information, type HELP PROJECT EXPORT"), out);
        // the object query carries the filters: configured schemas, -objects, -schemas, fixed filters
        if (out.contains("Column \"SUBOBJECT_NAME\" not found")) {
            // the stand-in's ALL_OBJECTS has not all the columns the export reads: the job ends there
            assertTrue(out.contains("Listed 0 objects"), out);
            assertTrue(out.contains("Exported 0 objects"), out);
            assertTrue(out.contains("and (all_objects.owner in ('SCOTT')) --<-- config schemas"), out);
            assertTrue(out.contains("all_objects.object_name = 'T1'\n or  all_objects.object_name = 'V1'"), out);
            assertTrue(out.contains("and (all_objects.owner in ('NOSUCH')) --<--  -schemas export option"), out);
            assertTrue(out.contains("and (object_name not like 'BIN$%') --<-- sqlcl internal.fixed.filters"), out);
            // A failed object query writes no source files.
            assertFalse(Files.exists(repo.resolve("src/database/scott/tables")));
        } else {
            // the objects are listed and the transform parameters set; the DDL of each comes from the metadata API
            assertTrue(out.contains("*** TABLES ***\nSCOTT.T1\nSCOTT.T2\n*** VIEWS ***\nSCOTT.V1\n"), out);
            assertFalse(out.contains("DBMS_METADATA.SET_TRANSFORM_PARAM"), out);
            assertTrue(out.contains("Exported 3 objects"), out);
            assertTrue(Files.readString(repo.resolve("src/database/scott/tables/t1.sql")).startsWith("CREATE TABLE \"SCOTT\".\"T1\""), out);
            assertTrue(Files.exists(repo.resolve("src/database/scott/views/v1.sql")), out);
            // Removes the exported sources so they do not enter the commits of the stage test.
            delete(repo.resolve("src/database"));
        }
    }

    @Test
    @Order(2)
    void stage() throws Exception {
        // T1 and T2, committed on main, form the base that feat1 is compared with.
        source("TABLE", "T1", "create table scott.t1 (\n    id   number primary key,\n    name varchar2(20)\n);\n");
        source("TABLE", "T2", "create table scott.t2 (\n    id number\n);\n");
        commitAll("sources");
        // Staging on main is refused and nothing is written to dist.
        String out = shell(repo, "project stage\n", DB + "stagedb");
        assertTrue(out.contains("The current branch is protected (git.protectedBranches): switch to a feature branch."), out);
        assertFalse(Files.exists(repo.resolve("dist/releases/next")));

        // a table changed, a view added, a table dropped
        git.checkout().setCreateBranch(true).setName("feat1").call();
        source("TABLE", "T1", "create table scott.t1 (\n    id   number primary key,\n    name varchar2(40),\n    note varchar2(100)\n);\n");
        Files.delete(repo.resolve("src/database/scott/tables/t2.sql"));
        source("VIEW", "V2", "create or replace force view scott.v2 as\n    select id, name from scott.t1;\n");
        commitAll("feat1");

        out = shell(repo, "project stage\n", DB + "stagedb");
        assertTrue(out.contains("Working branch:\trefs/heads/feat1"), out);
        if (out.contains("Column \"SUBOBJECT_NAME\" not found")) {
            // the dependency sort reads ALL_OBJECTS columns the stand-in lacks: the job ends there
            assertTrue(out.contains("select owner,object_name,subobject_name,object_type, object_id from all_objects"), out);
        } else {
            // the stage database holds none of the project's objects: no dependency graph to read, so
            // the sort skips its hierarchical query over PUBLIC_DEPENDENCY and the stage completes
            assertTrue(out.contains("Stage completed successfully"), out);
        }
        // Clears dist so the -no-resort run below writes its release from scratch.
        delete(repo.resolve("dist"));

        // -no-resort skips the dependency sort, so this run completes either way; -verbose prints
        // the list of drops.
        out = shell(repo, "project stage -no-resort -verbose\n", DB + "stagedb");
        assertTrue(out.contains("Stage completed successfully"), out);
        assertTrue(out.contains("Drops:\nt2.sql\tTABLE\tT2"), out);
        // Changes are grouped under a folder named after the working branch, below which the
        // source layout is kept.
        Path changes = repo.resolve("dist/releases/next/changes/feat1");
        String t1 = Files.readString(changes.resolve("scott/tables/t1.sql"));
        assertTrue(t1.startsWith("-- liquibase formatted sql\n-- changeset SCOTT:"), t1);
        assertTrue(t1.contains("logicalFilePath:feat1/scott/tables/t1.sql"), t1);
        // T1's widened name and its new note column come out as two ALTER statements rather than a
        // recreated table.
        assertTrue(t1.contains("ALTER TABLE scott.t1 modify(name VARCHAR2(40))"), t1);
        assertTrue(t1.contains("ALTER TABLE scott.t1 ADD (note VARCHAR2(100))"), t1);
        String t2 = Files.readString(changes.resolve("scott/tables/t2.sql"));
        assertTrue(t2.contains("/*  Uncomment drop statement after ensuring it is performing the correct actions\n"
                + "DROP TABLE \"SCOTT\".\"T2\" CASCADE CONSTRAINTS;\n*/"), t2);
        String v2 = Files.readString(changes.resolve("scott/views/v2.sql"));
        assertTrue(v2.contains(":create\n"), v2);
        assertTrue(v2.contains("CREATE OR REPLACE force VIEW scott.v2 AS"), v2);
        String stage = Files.readString(changes.resolve("stage.changelog.xml"));
        // Only the presence of each include is checked, not their order.
        for (String f : new String[] {"scott/views/v2.sql", "scott/tables/t1.sql", "scott/tables/t2.sql"}) {
            assertTrue(stage.contains("<include file=\"" + f + "\" relativeToChangelogFile=\"true\"/>"), stage);
        }
        // The chain runs from the stage changelog through next/release.changelog.xml and
        // main.changelog.xml to the lb update in install.sql.
        assertTrue(Files.readString(repo.resolve("dist/releases/next/release.changelog.xml"))
                .contains("<include file=\"changes/feat1/stage.changelog.xml\""));
        assertTrue(Files.readString(repo.resolve("dist/releases/main.changelog.xml")).contains("next/release.changelog.xml"));
        assertTrue(Files.readString(repo.resolve("dist/install.sql")).contains("lb update -log -changelog-file releases/main.changelog.xml"));
        assertTrue(Files.readString(repo.resolve("dist/utils/prechecks.sql")).contains("SCOTT"));
        assertTrue(Files.isRegularFile(repo.resolve("dist/utils/recompile.sql")));
        // Commits the dist output so feat2, branched from here, starts with it.
        commitAll("staged feat1");

        // against another branch than the default one
        git.checkout().setCreateBranch(true).setName("feat2").call();
        source("TABLE", "T3", "create table scott.t3 (\n    id number\n);\n");
        commitAll("feat2");
        // Comparing with feat1 instead of main means only T3, added after feat1, should be staged.
        // The second command names a branch that does not exist.
        out = shell(repo, "project stage -branch-name feat1 -no-resort\nproject stage -branch-name nosuch -no-resort\n", DB + "stagedb");
        assertTrue(out.contains("Default branch:\trefs/heads/feat1"), out);
        assertTrue(out.contains("The git reference could not be resolved."), out);
        // Exactly one table file shows that T1's change, already in feat1, was not staged again.
        try (Stream<Path> s = Files.list(repo.resolve("dist/releases/next/changes/feat2/scott/tables"))) {
            assertEquals("[t3.sql]", s.map(p -> p.getFileName().toString()).toList().toString());
        }
        commitAll("staged feat2");
    }

    @Test
    @Order(3)
    void deploy() throws Exception {
        Path logs = Files.createDirectories(dir.resolve("logs"));
        Path defaults = Files.writeString(dir.resolve("mydefaults.sql"), "define x=1\n");
        // gen-artifact names the file from the project name and version, demo and 1 giving
        // demo-1.zip, which deploy reads. The last three deploys cover a missing artifact, a
        // missing defaults file and no -file at all.
        String out = shell(repo, "project gen-artifact -version 1\n"
                + "project deploy -file artifact/demo-1.zip -log-path " + logs + " -defaults-file " + defaults + " -verbose\n"
                + "project deploy -file artifact/nosuch.zip\n"
                + "project deploy -file artifact/demo-1.zip -defaults-file nosuch.sql\n"
                + "project deploy\n", DB + "deploydb");
        assertTrue(out.contains("Your artifact has been generated demo-1.zip"), out);
        assertTrue(out.contains("Defaults file imported."), out);
        // install.sql runs through the shell: cd into the unpacked artifact, then its scripts
        assertTrue(out.contains("Running pre-checks for schemas: SCOTT"), out);
        assertTrue(out.contains("--Starting Liquibase at"), out);
        assertTrue(out.contains("Recompile invalid objects of: SCOTT"), out);
        assertFalse(out.contains("unknown command \"cd\""), out);
        assertTrue(out.contains("Log files are in " + logs), out);
        assertTrue(out.contains("Removing the unpacked artifact"), out);
        try (Stream<Path> s = Files.list(logs)) {
            assertTrue(s.anyMatch(p -> p.getFileName().toString().startsWith("sqlcl-lb-")));
        }
        // Relative -file and -defaults-file paths are reported resolved against the repository
        // folder.
        assertTrue(out.contains("File " + repo.resolve("artifact/nosuch.zip") + " does not exist."), out);
        assertTrue(out.contains("File " + repo.resolve("nosuch.sql") + " does not exist."), out);
        assertTrue(out.contains("Missing required option: FILE"), out);

        // No connect string is passed, so deploy stops with the connection message.
        out = shell(repo, "project deploy -file artifact/demo-1.zip\n");
        assertTrue(out.contains("No database connection. Connect to a database first."), out);
    }

    @Test
    @Order(4)
    void dmlDiff() throws Exception {
        // The first %s is row 2's value and the second is row 3's values. So diffb holds
        // (1,a),(2,b),(3,c) and diffa holds (1,a),(2,B),(4,d).
        String rows = "create table d1 (id number primary key, val varchar2(20));\n"
                + "insert into d1 values (1, 'a');\ninsert into d1 values (2, '%s');\ninsert into d1 values (%s);\ncommit;\n";
        shell(repo, String.format(rows, "b", "3, 'c'"), DB + "diffb");
        // the per-table counts go to the JVM's standard output, not the shell's
        PrintStream stdout = System.out;
        // Captured with autoflush. The finally block restores System.out even when a shell call
        // throws.
        ByteArrayOutputStream counts = new ByteArrayOutputStream();
        System.setOut(new PrintStream(counts, true, StandardCharsets.UTF_8));
        String out;
        try {
            // The session stays connected to diffa and compares it with diffb. It then runs
            // dml-diff without a connection name and with an unknown alias.
            out = shell(repo, String.format(rows, "B", "4, 'd'")
                + "project dml-diff -connection-name " + DB + "diffb\n"
                + "project dml-diff\n"
                + "project dml-diff -connection-name nosuchname\n", DB + "diffa");
        } finally {
            System.setOut(stdout);
        }
        // Turning diffa into diffb takes one insert (id 3), one delete (id 4) and one update (id
        // 2, B to b), counted under the bare table name.
        assertTrue(counts.toString(StandardCharsets.UTF_8).contains("D1:\n    1 insertions\n    1 deletions\n    1 updates\n"), counts.toString());
        assertTrue(out.contains("=====\nElapsed: "), out);
        assertTrue(out.contains("No database connection. Connect to a database first. 2"), out);
        assertTrue(out.contains("Could not find alias nosuchname"), out);
        // Each kind of DML goes to its own file under dml/SCOTT, named D1.ins.sql, D1.upd.sql and
        // D1.del.sql, with rows matched on the key column ID.
        Path dml = repo.resolve("dml/SCOTT");
        assertEquals("insert into SCOTT.D1 (ID,VAL)\nvalues (\n'3','c');", Files.readString(dml.resolve("D1.ins.sql")).trim());
        assertEquals("update SCOTT.D1\n set\n   VAL='b'\nwhere ID='2' ;", Files.readString(dml.resolve("D1.upd.sql")).trim());
        assertEquals("delete from SCOTT.D1\nwhere ID='4' ;", Files.readString(dml.resolve("D1.del.sql")).trim());

        // A session with no connection gets the connection message even when an alias is given.
        out = shell(repo, "project dml-diff -connection-name x\n");
        assertTrue(out.contains("No database connection. Connect to a database first."), out);
    }

    @Test
    @Order(5)
    void stageOfAnAlteredColumnAndADroppedForeignKey() throws Exception {
        // feat3 starts from feat2, the branch the stage test left checked out, so it also holds
        // T3.
        git.checkout().setCreateBranch(true).setName("feat3").call();
        source("TABLE", "T4", "create table scott.t4 (\n    id   number,\n    code varchar2(20)\n);\n");
        source("REF_CONSTRAINT", "ADDR_FK", "ALTER TABLE \"SCOTT\".\"ADDRESSES\" ADD CONSTRAINT \"ADDR_FK\" FOREIGN KEY (\"T1ID\")\n"
                + "  REFERENCES \"SCOTT\".\"T1\" (\"ID\") ENABLE;\n");
        commitAll("feat3");
        git.checkout().setCreateBranch(true).setName("feat4").call();
        source("TABLE", "T4", "create table scott.t4 (\n    id   number,\n    code number\n);\n");
        // Deleting the source drops the foreign key in feat4; commitAll stages the removal.
        Files.delete(repo.resolve("src/database/scott/ref_constraints/addr_fk.sql"));
        commitAll("feat4");
        // an edit not committed: the committed change is staged
        source("TABLE", "T4", "create table scott.t4 (\n    id   number,\n    code varchar2(50)\n);\n");

        // Only committed changes are staged, so the uncommitted varchar2(50) edit is ignored and
        // the ALTER targets NUMBER.
        String out = shell(repo, "project stage -branch-name feat3 -no-resort\n", DB + "stagedb");
        assertTrue(out.contains("Stage completed successfully"), out);
        Path changes = repo.resolve("dist/releases/next/changes/feat4/scott");
        String t4 = Files.readString(changes.resolve("tables/t4.sql"));
        assertTrue(t4.contains("ALTER TABLE scott.t4 modify(code NUMBER);"), t4);
        // the type change empties no value
        assertFalse(t4.contains("substr"), t4);
        String fk = Files.readString(changes.resolve("ref_constraints/addr_fk.sql"));
        // Unlike a dropped table, the dropped constraint is written as a live statement, not
        // inside a comment block.
        assertTrue(fk.contains("ALTER TABLE \"SCOTT\".\"ADDRESSES\" drop CONSTRAINT \"ADDR_FK\";"), fk);
    }
}
