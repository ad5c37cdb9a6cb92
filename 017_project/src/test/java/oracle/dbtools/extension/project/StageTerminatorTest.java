/*
 * Writes table and sequence source files by hand on a git branch, runs project stage -no-resort,
 * and checks that the staged change files end their statements with a semicolon. The helpers work
 * on one repository: source writes a file, commitAll records it, and shell runs commands with that
 * repository as the working folder.
 */
package oracle.dbtools.extension.project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.extension.project.commands.export.DbmsMetadata;
import oracle.dbtools.raptor.newscriptrunner.Main;

/** project stage keeps each statement's terminator in the staged change files. */
class StageTerminatorTest {

    @TempDir
    Path dir;

    /**
     * Sets user.dir to the given folder first, then feeds the lines to Main.run as standard input
     * and returns everything it printed as UTF-8 text.
     */
    String shell(Path cwd, String lines, String... args) throws Exception {
        System.setProperty("user.dir", cwd.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    void source(Path repo, String type, String name, String ddl) throws Exception {
        // Type and name are lower-cased and an s is added to the type, so TABLE T1 becomes
        // tables/t1.sql.
        Path f = repo.resolve("src/database/scott/" + type.toLowerCase() + "s/" + name.toLowerCase() + ".sql");
        Files.createDirectories(f.getParent());
        Files.writeString(f, DbmsMetadata.appendSxmlAndHash("SCOTT", type, name, ddl, "") + "\n");
    }

    void commitAll(Git git) throws Exception {
        git.add().addFilepattern(".").call();
        // This second add with setUpdate also stages tracked files that were removed, which the
        // first pattern add leaves out.
        git.add().addFilepattern(".").setUpdate(true).call();
        git.commit().setMessage("c").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
    }

    @Test
    void stagedStatementsKeepTheirTerminators() throws Exception {
        String startDir = System.getProperty("user.dir");
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        Path repo = Files.createDirectories(dir.resolve("repo"));
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            shell(repo, "project init -name demo -schemas scott\n");
            source(repo, "TABLE", "T1", "create table scott.t1 (\n    id   number,\n    name varchar2(20)\n);\n");
            commitAll(git);
            git.checkout().setCreateBranch(true).setName("feat1").call();
            // On feat1 NAME grows from 20 to 40 and NOTE is added, so stage must emit one MODIFY
            // and one ADD; S1 is new and staged whole.
            source(repo, "TABLE", "T1", "create table scott.t1 (\n    id   number,\n    name varchar2(40),\n    note varchar2(100)\n);\n");
            source(repo, "SEQUENCE", "S1", "create sequence scott.s1 start with 1;\n");
            commitAll(git);
            String out = shell(repo, "project stage -no-resort\n", "scott/tiger@//localhost:1521/stagedb");
            assertTrue(out.contains("Stage completed successfully"), out);
            Path changes = repo.resolve("dist/releases/next/changes/feat1/scott");
            String t1 = Files.readString(changes.resolve("tables/t1.sql"));
            assertTrue(t1.contains("ALTER TABLE scott.t1 modify(name VARCHAR2(40));"), t1);
            assertTrue(t1.contains("ALTER TABLE scott.t1 ADD (note VARCHAR2(100));"), t1);
            String s1 = Files.readString(changes.resolve("sequences/s1.sql"));
            assertTrue(s1.strip().endsWith("scott.s1 start WITH 1;"), s1);
        } finally {
            // Restored even when an assertion fails, since shell set user.dir to the repository.
            System.setProperty("user.dir", startDir);
        }
    }
}
