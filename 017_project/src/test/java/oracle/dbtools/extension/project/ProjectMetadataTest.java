/*
 * Drives the project commands through ProjectTest.shell against named databases kept under the
 * test folder. It checks the files written to a git repository and the rows read back from a
 * second database. The temp folder is static, so every test uses its own repository folder and
 * database names. The git tests commit the initialised project on main, then commit the exported
 * DDL on a feat branch. stage, release, gen-artifact and deploy then run in that order on that
 * branch.
 */
package oracle.dbtools.extension.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** project export, stage, release, gen-artifact and deploy with the DDL of the database stand-in's DBMS_METADATA. */
class ProjectMetadataTest {

    /**
     * Static, so one folder serves all four tests, along with the home and database folders set
     * below; this is why no two tests share a database name.
     */
    @TempDir
    static Path dir;

    private String start;

    @BeforeEach
    void databasesInTheTestFolder() {
        // Set before each test so the databases opened by the shell sessions are kept under the
        // temp folder.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        // The working folder is saved here and put back after each test, because the tests run the
        // shell inside repository folders and a later test must not start there.
        start = System.getProperty("user.dir");
    }

    @AfterEach
    void restoreWorkingFolder() {
        System.setProperty("user.dir", start);
    }

    @Test
    void exportedObjectsAreDeployedOntoAnEmptyDatabase() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            ProjectTest.shell(repo, "project init -name demo -schemas scott\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            // Everything after this lands on feat, so main keeps only the empty project and the
            // exported files form the branch's change.
            git.checkout().setCreateBranch(true).setName("feat").call();
            String out = ProjectTest.shell(repo, "create table dept (deptno number(2) primary key, dname varchar2(14));\n"
                    + "create table emp (empno number(4) primary key, deptno number(2) constraint emp_dept_fk references dept);\n"
                    + "create view emp_v as select empno from emp;\ncreate index emp_ix on emp (deptno, empno);\n"
                    + "create sequence emp_seq start with 100;\nproject export\n", ProjectDatabaseTest.DB + "srcdb");
            // Each object gets its own lower-case file in a folder for its type, and the foreign
            // key is written apart from its table under ref_constraints.
            for (String f : new String[] { "tables/emp", "views/emp_v", "indexes/emp_ix", "sequences/emp_seq", "ref_constraints/emp_dept_fk" }) {
                assertTrue(Files.exists(repo.resolve("src/database/scott/" + f + ".sql")), f + "\n" + out);
            }
            git.add().addFilepattern(".").call();
            git.commit().setMessage("export").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            out = ProjectTest.shell(repo, "project stage\nproject release -version 1.0\nproject gen-artifact -version 1.0\n",
                    ProjectDatabaseTest.DB + "srcdb");
            assertTrue(out.contains("Your artifact has been generated demo-1.0.zip"), out);
            // dstdb has not been used before, so deploy must create every object from the artifact
            // alone.
            out = ProjectTest.shell(repo, "project deploy -file artifact/demo-1.0.zip\n"
                    + "select object_type || ' ' || object_name made from user_objects where object_name like 'EMP%' order by 1;\n"
                    + "select constraint_name from all_constraints where constraint_type = 'R';\n", ProjectDatabaseTest.DB + "dstdb");
            // Ordering by the concatenated text gives index, sequence, table, view; the LIKE
            // pattern matches EMP and its three objects but not DEPT.
            assertTrue(out.contains("INDEX EMP_IX\nSEQUENCE EMP_SEQ\nTABLE EMP\nVIEW EMP_V\n"), out);
            // A foreign key is a constraint rather than a row of user_objects, so it is checked
            // through all_constraints.
            assertTrue(out.contains("EMP_DEPT_FK"), out);
        }
    }

    @Test
    void everyQueuedObjectAndGrantIsExportedWithOneThreadOrFive() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("whole"));
        ProjectTest.shell(repo, "project init -name whole -schemas scott\n"
                + "create table dept (deptno number(2) primary key, dname varchar2(14));\n"
                + "create table emp (empno number(4) primary key, deptno number(2) constraint emp_dept_fk references dept);\n"
                + "create table proj (projno number primary key, name varchar2(20));\n"
                + "create table assign (empno number(4) constraint assign_emp_fk references emp, projno number);\n"
                + "create view emp_v as select empno from emp;\ncreate view dept_v as select deptno, dname from dept;\n"
                + "create index emp_ix on emp (deptno, empno);\ncreate index proj_ix on proj (name);\n"
                + "create index assign_ix on assign (projno);\ncreate sequence emp_seq;\ncreate sequence dept_seq;\n"
                + "create user bob identified by pw;\ngrant select on emp to bob;\n", ProjectDatabaseTest.DB + "wholedb");
        // Two passes, one forced to a single thread and one with the default thread count, each
        // expected to write the same files.
        for (String threads : new String[] { " -threads 1", "" }) {
            // Cleared first so the second pass cannot succeed on files left by the first.
            ProjectDatabaseTest.delete(repo.resolve("src/database"));
            String out = ProjectTest.shell(repo, "project export" + threads + "\n", ProjectDatabaseTest.DB + "wholedb");
            assertFalse(out.contains("ORA-"), out);
            for (String f : new String[] { "tables/dept", "tables/emp", "tables/proj", "tables/assign", "views/emp_v", "views/dept_v",
                    "indexes/emp_ix", "indexes/proj_ix", "indexes/assign_ix", "sequences/emp_seq", "sequences/dept_seq",
                    "ref_constraints/emp_dept_fk", "ref_constraints/assign_emp_fk" }) {
                assertTrue(Files.exists(repo.resolve("src/database/scott/" + f + ".sql")), f + threads + "\n" + out);
            }
            // Grant files are named from grantor, object type, object and grantee, here scott,
            // table, emp and bob.
            Path grant = repo.resolve("src/database/scott/object_grants/object_grants_as_grantor.scott.table.emp.to_bob.sql");
            assertTrue(Files.readString(grant).contains("SELECT ON SCOTT.EMP TO BOB;"), out);
        }
    }

    @Test
    void anIndexIsListedOnce() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("once"));
        String out = ProjectTest.shell(repo, "project init -name once -schemas scott\ncreate table t (id number);\n"
                + "create index t_ix on t (id);\nproject export -list\n", ProjectDatabaseTest.DB + "oncedb");
        // Splitting with limit -1 keeps trailing pieces, so exactly two pieces means the index
        // line appears once; a duplicate would give three.
        assertEquals(2, out.split("SCOTT\\.T_IX\n", -1).length, out);
        assertTrue(out.contains("Listed 3 objects"), out);
    }

    /** A changed table and sequence are staged as the ALTERs of DBMS_METADATA_DIFF and deployed onto the base. */
    @Test
    void changedObjectsAreStagedAsAltersAndDeployed() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("alters"));
        // The base DDL runs twice, in altsrc before the main export and in altdst just before
        // deploy, so both databases start from the same objects.
        String base = "create table emp (empno number(4) primary key, ename varchar2(10) not null);\ncreate sequence emp_seq;\n";
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            ProjectTest.shell(repo, "project init -name demo -schemas scott\n" + base + "project export -threads 1\n",
                    ProjectDatabaseTest.DB + "altsrc");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("base").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            git.checkout().setCreateBranch(true).setName("feat").call();
            // On feat SAL is added, ENAME widened from 10 to 60 and the sequence step changed,
            // then exported again so the commit holds the new DDL.
            ProjectTest.shell(repo, "alter table emp add (sal number(10,2));\nalter table emp modify (ename varchar2(60));\n"
                    + "alter sequence emp_seq increment by 5;\nproject export -threads 1\n", ProjectDatabaseTest.DB + "altsrc");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("feat").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            String out = ProjectTest.shell(repo, "project stage\nproject release -version 1.0\nproject gen-artifact -version 1.0\n",
                    ProjectDatabaseTest.DB + "altsrc");
            assertTrue(out.contains("Your artifact has been generated demo-1.0.zip"), out);
            // Staged files sit under the release version, then the branch name, then the schema.
            Path staged = repo.resolve("dist/releases/1.0/changes/feat/scott");
            String emp = Files.readString(staged.resolve("tables/emp.sql"));
            assertTrue(emp.contains("ALTER TABLE \"SCOTT\".\"EMP\" ADD (\"SAL\" NUMBER(10, 2));"), emp);
            assertTrue(emp.contains("ALTER TABLE \"SCOTT\".\"EMP\" MODIFY(\"ENAME\" VARCHAR2(60));"), emp);
            String seq = Files.readString(staged.resolve("sequences/emp_seq.sql"));
            assertTrue(seq.contains("ALTER SEQUENCE \"SCOTT\".\"EMP_SEQ\" INCREMENT BY 5;"), seq);
            out = ProjectTest.shell(repo, base + "project deploy -file artifact/demo-1.0.zip\n"
                    + "select column_name, data_length from user_tab_columns where table_name = 'EMP' order by column_id;\n",
                    ProjectDatabaseTest.DB + "altdst");
            // (?s) lets .* cross newlines; NUMBER columns report data_length 22, ENAME shows its
            // new width 60 and SAL comes last by column_id, which shows the ALTERs ran on altdst.
            assertTrue(out.matches("(?s).*\\nEMPNO\\s+22\\s*\\nENAME\\s+60\\s*\\nSAL\\s+22\\s*\\n.*"), out);
        }
    }
}
