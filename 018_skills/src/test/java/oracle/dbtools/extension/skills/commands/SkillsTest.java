/*
 * Runs the skills commands end to end through the shell's main entry, against a throwaway git
 * repository and a fake home. setUp builds the repository once, with two skills, a tag on the
 * first commit and a second commit that changes one skill. It then points user.home and the skills
 * settings at the temporary folders. Before each test, reset wipes the registry and both agent
 * skill folders, so every test starts unsynced. Each test feeds command lines to shell and checks
 * the output with its colour codes removed, and the copied files.
 */
package oracle.dbtools.extension.skills.commands;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/**
 * SKILLS LIST and SKILLS SYNC through the shell's start, against a local skills repository
 * (skills a and b, tag v1.0, then a second commit changing a) and a home with Claude and Codex.
 */
class SkillsTest {

    @TempDir
    static Path dir;
    static Path home;
    static String userHome;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        home = dir.resolve("user");
        // Gives the fake home the two agent folders that the tests expect to be detected.
        Files.createDirectories(home.resolve(".claude"));
        Files.createDirectories(home.resolve(".codex"));
        // The real value is kept for restore, since user.home is shared by the whole JVM and the
        // install reads it at call time.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Path repo = dir.resolve("repo");
        Files.createDirectories(repo.resolve("skills/a"));
        Files.createDirectories(repo.resolve("skills/b"));
        Files.writeString(repo.resolve("skills/a/SKILL.md"), "---\nname: a\n---\nDo A.\n");
        Files.writeString(repo.resolve("skills/b/SKILL.md"), "---\nname: b\n---\nDo B.\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("two skills").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            // The tag marks the first commit, so syncing v1.0 copies the original text of a while
            // latest copies the changed text.
            git.tag().setName("v1.0").call();
            Files.writeString(repo.resolve("skills/a/SKILL.md"), "---\nname: a\n---\nDo A better.\n");
            git.commit().setAll(true).setMessage("improve a").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
        }
        // A local path serves as the repository URL, and JGit clones it like a remote; the
        // registry root also lives in the temporary folder.
        System.setProperty("dbtools.skills.repository", repo.toString());
        System.setProperty("dbtools.skills.root", dir.resolve("registry").toString());
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", userHome);
    }

    /** Each test starts unsynced, with empty agent skill folders. */
    @BeforeEach
    void reset() throws Exception {
        // Deleting the registry folder also deletes the working copy, so each test clones again.
        for (Path p : new Path[] { dir.resolve("registry"), home.resolve(".claude/skills"), home.resolve(".codex/skills") }) {
            if (Files.exists(p)) {
                try (Stream<Path> s = Files.walk(p)) {
                    s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
        }
    }

    /** Runs the lines through {@link Main#run}; the messages' colour codes are dropped. */
    static String shell(String lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(UTF_8)), out);
        return out.toString(UTF_8).replaceAll("\u001B\\[[0-9;]*m", "");
    }

    @Test
    void listBeforeAndAfterSync() throws Exception {
        // The first list runs before any sync, so it warns; the sync installs only a, into both
        // agents.
        String out = shell("skills list\nskills sync -skill-name a\nskills list\n");
        assertTrue(out.contains("WARN: The skills repository has not been synchronized yet. Run SKILLS SYNC first."), out);
        assertTrue(out.contains("| a     | INSTALLED | claude, codex |\n| b     | AVAILABLE | none          |"), out);
    }

    @Test
    void syncOneSkillAtATag() throws Exception {
        String out = shell("skills sync -skill-name a -version v1.0\n");
        // The tag resolves through refs/tags, which resolveRef tries before branches and commits.
        assertTrue(out.contains("(requested v1.0, resolved refs/tags/v1.0 at "), out);
        // One skill for two agents gives 2.
        assertTrue(out.contains("SUCCESS: Skills installed: 2"), out);
        assertEquals("---\nname: a\n---\nDo A.\n", Files.readString(home.resolve(".codex/skills/a/SKILL.md")));
        assertFalse(Files.exists(home.resolve(".claude/skills/b")));
    }

    @Test
    void forceOverwritesFoldersTheRegistryDidNotInstall() throws Exception {
        // The unrecorded folder makes b a conflict for one agent: 2 skills times 2 agents is 4,
        // less 1 gives 3, and the user's file survives.
        Files.createDirectories(home.resolve(".claude/skills/b"));
        Files.writeString(home.resolve(".claude/skills/b/SKILL.md"), "mine\n");
        String out = shell("skills sync\n");
        assertTrue(out.contains("SUCCESS: Skills installed: 3"), out);
        assertEquals("mine\n", Files.readString(home.resolve(".claude/skills/b/SKILL.md")));
        // With force all four are copied, so the unrecorded b folder is overwritten too.
        out = shell("skills sync -force\n");
        assertTrue(out.contains("SUCCESS: Skills installed: 4"), out);
        assertEquals("---\nname: b\n---\nDo B.\n", Files.readString(home.resolve(".claude/skills/b/SKILL.md")));
    }

    @Test
    void unknownSkillAndVersionRefused() throws Exception {
        // An unknown skill only warns and installs nothing; an unknown version fails with the
        // message from resolveRef.
        String out = shell("skills sync -skill-name zz\nskills sync -version nosuch\n");
        assertTrue(out.contains("WARN: Skills not found in the repository: zz\nSUCCESS: Skills installed: 0"), out);
        assertTrue(out.contains("ERROR: Skills sync failed: Version nosuch not found (no such tag, branch or commit)"), out);
    }
}
