/*
 * Runs the project commands against databases kept under a per-test temp folder. It goes through a
 * shell wrapper that sets the home and database folders and afterwards restores the working
 * folder. One test stages a branch whose table has a dependent view in the database. The other
 * lists indexes on export and writes inserts with dml-diff.
 */
package oracle.dbtools.extension.project;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project jobs on what the database stand-in serves: the dependency sort, numbers as text, missing column labels. */
class StandInProjectTest {

    /**
     * Connection prefix; each test appends its own database name.
     */
    static final String DB = "scott/tiger@//localhost:1521/";

    @TempDir
    Path dir;

    String shell(Path repo, String lines, String... args) throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        String start = System.getProperty("user.dir");
        try {
            return ProjectTest.shell(repo, lines, args);
        } finally {
            // Restored in finally so a failing run still leaves the working folder as it was.
            System.setProperty("user.dir", start);
        }
    }

    @Test
    void stageSortsByDependencies() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo"));
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            shell(repo, "project init -name demo -schemas scott\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            git.checkout().setCreateBranch(true).setName("feat").call();
            Path f = Files.createDirectories(repo.resolve("src/database/scott/tables")).resolve("s1.sql");
            Files.writeString(f, "create table scott.s1 (\n    id number\n);\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("feat").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            // The view w1 depends on s1 in the database, which gives the stage's dependency sort
            // an edge to order.
            String out = shell(repo, "create table s1 (id number);\ncreate view w1 as select id from s1;\nproject stage\n",
                    DB + "stdb");
            assertTrue(out.contains("Stage completed successfully"), out);
            assertTrue(Files.isRegularFile(repo.resolve("dist/releases/next/changes/feat/scott/tables/s1.sql")), out);
        }
    }

    @Test
    void exportAndDmlDiff() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("repo2"));
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            String out = shell(repo, "project init -name demo -schemas scott\ncreate table e1 (id number, n number);\n"
                    + "create index e1_a on e1(id);\ncreate index e1_b on e1(n);\nproject export -list\n", DB + "exdb");
            // ORA-00904 is the invalid-identifier error; the listing must run without it.
            assertFalse(out.contains("ORA-00904"), out);
            // Both indexes appear, next to each other and in name order.
            assertTrue(out.contains("SCOTT.E1_A\nSCOTT.E1_B\n"), out);
            // dfb holds the row (1, 10) while dfa, created next, has an empty D1, so the diff has
            // one row to insert.
            shell(repo, "create table d1 (id number primary key, n number);\ninsert into d1 values (1, 10);\ncommit;\n", DB + "dfb");
            PrintStream stdout = System.out;
            // Whatever dml-diff prints straight to System.out is thrown away, and the original
            // stream is put back in finally.
            System.setOut(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
            try {
                shell(repo, "create table d1 (id number primary key, n number);\ncommit;\n"
                        + "project dml-diff -connection-name " + DB + "dfb\n", DB + "dfa");
            } finally {
                System.setOut(stdout);
            }
            String ins = Files.readString(repo.resolve("dml/SCOTT/D1.ins.sql"));
            // The numbers are written as quoted text values.
            assertTrue(ins.contains("'1','10'"), ins);
        }
    }
}
