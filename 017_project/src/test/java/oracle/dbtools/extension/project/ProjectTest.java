/*
 * Runs the project commands end to end by feeding newline-separated command scripts to Main.run,
 * then asserting on the captured text and on the files left in a temporary git repository. The
 * numbered tests run in @Order sequence and share static state: repo, git and whatever each test
 * leaves in the work tree and history. So config needs init's files, release needs the custom
 * changes committed on feature1, and gen-artifact expects releases 1.0 and 1.1 to exist. The shell
 * helper moves user.dir before each run so commands find the project from that folder, and restore
 * puts the old value back. The unnumbered fresh-project test has no @Order, so under
 * OrderAnnotation it runs after the numbered ones, in its own folder.
 */
package oracle.dbtools.extension.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.extension.project.core.verify.VerifyEngine;
import oracle.dbtools.raptor.newscriptrunner.Main;

/**
 * The project jobs that work on files and git, through the shell's start, in one git repository:
 * init, config, show project, stage add-custom, release, gen-artifact and verify. The shell's
 * working folder is the JVM's user.dir.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectTest {

    /**
     * Passed as a start-up argument so the shell connects before reading any lines. Release needs
     * it: without it the tag author cannot be resolved, and with it the author is the upper-cased
     * user HR.
     */
    static final String CONNECT = "hr/hr@//localhost:1521/projectdb";

    @TempDir
    static Path dir;
    /**
     * Both the git work tree and the project root, so project commands and git calls see the same
     * files.
     */
    static Path repo;
    /**
     * Kept open across all tests for checkouts, cleans and commits, and closed only in restore.
     */
    static Git git;
    /**
     * The JVM's user.dir before any test changed it, used to restore it afterwards.
     */
    static String startDir;

    @BeforeAll
    static void repository() throws Exception {
        // Set before any shell run, so every run in this class uses the same home and db folders
        // under dir.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        // Read before shell first overwrites user.dir.
        startDir = System.getProperty("user.dir");
        repo = Files.createDirectories(dir.resolve("repo"));
        // The initial branch is main, which is the branch addCustom later finds protected.
        git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call();
    }

    @AfterAll
    static void restore() {
        // Closing releases the repository handle before the temp folder is removed.
        git.close();
        System.setProperty("user.dir", startDir);
    }

    /**
     * Sets user.dir to cwd so the shell resolves the project from that folder. It then feeds lines
     * to Main.run as UTF-8 input, with args as start-up arguments such as CONNECT.
     */
    static String shell(Path cwd, String lines, String... args) throws Exception {
        System.setProperty("user.dir", cwd.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        // colors are left out of the comparisons
        return out.toString(StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", "");
    }

    /**
     * The pattern "." stages every new or changed file under repo. The fixed author and committer
     * keep the commit independent of the machine's git settings.
     */
    static void commitAll(String message) throws Exception {
        git.add().addFilepattern(".").call();
        git.commit().setMessage(message).setAuthor("t", "t@t").setCommitter("t", "t@t").call();
    }

    @Test
    @Order(1)
    void init() throws Exception {
        // The second init hits the project just created, and the third would nest a new project
        // inside it; both are refused, as the asserts below show.
        String out = shell(repo, "project init -name demo -schemas hr\nproject init -name demo -schemas hr\n"
                + "project init -name other -directory sub/inner\n");
        assertTrue(out.contains("Project demo initialized"), out);
        assertTrue(out.contains("Project created."), out);
        assertTrue(out.contains("A project already exists in " + repo), out);
        assertTrue(out.contains("Cannot create project other inside the existing project " + repo), out);
        // Every file init is expected to write under the project root.
        for (String f : new String[] {".dbtools/project.config.json", ".dbtools/project.sqlformat.xml",
                ".dbtools/filters/ddl.filters", ".dbtools/filters/dml.filters", ".gitignore", "README.md"}) {
            assertTrue(Files.isRegularFile(repo.resolve(f)), f);
        }
        assertTrue(Files.isDirectory(repo.resolve("src/database/hr")));
        assertTrue(Files.isDirectory(repo.resolve("dist")));
        // The config is pretty-printed JSON with " : " separators, so the asserts match that exact
        // spacing.
        String config = Files.readString(repo.resolve(".dbtools/project.config.json"));
        assertTrue(config.contains("\"project\" : \"demo\""), config);
        // The schema given as hr is stored upper-cased.
        assertTrue(config.contains("\"schemas\" : [ \"HR\" ]"), config);
        assertTrue(config.contains("\"version\" : \"4.1.0\""), config);

        // A folder outside repo, so the nested-project refusal does not apply here.
        Path other = Files.createDirectories(dir.resolve("other"));
        out = shell(other, "project init -name \"my  bad:name\" -directory d1 -verbose\nproject init -name mk -directory d2 -makeroot\n");
        // The name "my  bad:name" comes out as my_badname: the run of two spaces becomes one
        // underscore and the colon is dropped.
        assertTrue(out.contains("Project name: my_badname"), out);
        assertTrue(out.contains("Created file: d1/.dbtools/project.config.json"), out);
        // With -makeroot, a folder named after the project is made inside d2, so the config lands
        // in d2/mk rather than d2.
        assertTrue(Files.isRegularFile(other.resolve("d2/mk/.dbtools/project.config.json")));
        // Committing leaves a clean tree on main for the tests that follow.
        commitAll("init");
    }

    @Test
    @Order(2)
    void config() throws Exception {
        // All six commands run in one shell, so every message lands in one output string. They are
        // a filtered list, a valid set, a set with a disallowed value, an unknown key, a delete of
        // an absent key, and a list with no matches.
        String out = shell(repo, "project config -list -name git -verbose\n"
                + "project config set -name git.defaultBranch -value develop\n"
                + "project config set -name stage.generatedFormat -value xml\n"
                + "project config set -name no.such.key -value 1\n"
                + "project config delete -name nosuch.key\n"
                + "project config -list -name zzz\n");
        assertTrue(out.contains("DEFAULT VALUE"), out);
        // Only the first 16 characters of the key are asserted for the filtered listing, whereas
        // the full key is checked after the plain -list below.
        assertTrue(out.contains("| git.defaultBranc"), out);
        assertTrue(out.contains("Process completed successfully"), out);
        assertTrue(out.contains("Invalid value for setting stage.generatedFormat. Allowed values: liquibase,sql"), out);
        assertTrue(out.contains("Unknown setting no.such.key."), out);
        assertTrue(out.contains("Setting nosuch.key was not found in the project configuration."), out);
        assertTrue(out.contains("No matching settings for zzz"), out);
        // The dotted name git.defaultBranch is written as defaultBranch inside the git object.
        assertTrue(Files.readString(repo.resolve(".dbtools/project.config.json")).contains("\"defaultBranch\" : \"develop\""));

        // Deletes the key and sets it back to main, so later tests see main as the default branch
        // again.
        out = shell(repo, "project config delete -name git.defaultBranch\nproject config set -name git.defaultBranch -value main\nproject config -list\n");
        assertTrue(out.contains("| git.defaultBranch"), out);
        assertTrue(Files.readString(repo.resolve(".dbtools/project.config.json")).contains("\"defaultBranch\" : \"main\""));
    }

    @Test
    @Order(3)
    void showProjectAndVersionCheck() throws Exception {
        String out = shell(repo, "show project\n");
        // Name, version and root must be on consecutive lines in this order.
        assertTrue(out.contains("Project name: demo\nVersion: 4.1.0\nProject root: " + repo), out);
        // dir is the parent of repo and holds no project of its own.
        out = shell(dir, "show project\n");
        assertTrue(out.contains("No project available"), out);

        // Raising the required version above the running one makes gen-artifact refuse. The third
        // line resets the value within the same run, or every later command would be blocked too.
        out = shell(repo, "project config set -name sqlcl.version -value 9.9.9\nproject gen-artifact\n"
                + "project config set -name sqlcl.version -value 4.1.0\n");
        assertTrue(out.contains("version 9.9.9 is required by this project, but this is version 4.1.0."), out);
        // The refusal happens before any artifact folder is created.
        assertFalse(Files.exists(repo.resolve("artifact")));
        commitAll("config");
    }

    @Test
    @Order(4)
    void addCustom() throws Exception {
        // Still on main here, so add-custom is refused as a protected branch.
        String out = shell(repo, "project stage add-custom -file-name onmain\n");
        assertTrue(out.contains("The current branch is protected"), out);
        // Removes any untracked files and folders from the work tree before switching branch.
        git.clean().setCleanDirectories(true).call();

        // The branch name feature1 becomes the change folder under dist/releases/next/changes.
        git.checkout().setCreateBranch(true).setName("feature1").call();
        // One file goes to each target (default stage, CODE, RELEASE, MAIN). Repeating my_fix
        // checks the duplicate refusal.
        out = shell(repo, "project stage add-custom -file-name my_fix\n"
                + "project stage add-custom -file-name code_fix -changelog CODE\n"
                + "project stage add-custom -file-name rel_fix -changelog RELEASE\n"
                + "project stage add-custom -file-name main_fix -changelog MAIN\n"
                + "project stage add-custom -file-name my_fix\n");
        assertTrue(out.contains("Process completed successfully"), out);
        assertTrue(out.contains("my_fix.sql already exists"), out);
        // Staged work collects under dist/releases/next until a release renames it.
        Path next = repo.resolve("dist/releases/next");
        String custom = Files.readString(next.resolve("changes/feature1/_custom/my_fix.sql"));
        assertTrue(custom.startsWith("-- liquibase formatted sql\n-- changeset SqlCl:"), custom);
        // The logical path is relative to the changes folder, feature1/_custom/my_fix.sql.
        assertTrue(custom.contains("logicalFilePath:feature1/_custom/my_fix.sql"), custom);
        assertTrue(Files.readString(next.resolve("changes/feature1/stage.changelog.xml"))
                .contains("<include file=\"_custom/my_fix.sql\" relativeToChangelogFile=\"true\"/>"));
        assertTrue(Files.readString(next.resolve("code/code.changelog.xml")).contains("_custom/code_fix.sql"));
        String release = Files.readString(next.resolve("release.changelog.xml"));
        assertTrue(release.contains("<include file=\"changes/feature1/stage.changelog.xml\""), release);
        assertTrue(release.contains("_custom/rel_fix.sql"), release);
        // The chain runs main.changelog.xml to next/release.changelog.xml to
        // changes/feature1/stage.changelog.xml, and each -changelog target adds its own include at
        // its level.
        String main = Files.readString(repo.resolve("dist/releases/main.changelog.xml"));
        assertTrue(main.contains("<include file=\"next/release.changelog.xml\""), main);
        assertTrue(main.contains("_custom/main_fix.sql"), main);
        // install.sql drives everything from the main changelog.
        assertTrue(Files.readString(repo.resolve("dist/install.sql"))
                .contains("lb update -log -changelog-file releases/main.changelog.xml"));
        commitAll("custom");
    }

    @Test
    @Order(5)
    void release() throws Exception {
        // No connection is given here, so the tag author cannot be found.
        String out = shell(repo, "project release -version 1.0\n");
        assertTrue(out.contains("Unable to resolve the release tag author."), out);

        // The first release renames next to 1.0, and the second, in the same run, finds 1.0
        // already present.
        out = shell(repo, "project release -version 1.0 -verbose\nproject release -version 1.0\n", CONNECT);
        assertTrue(out.contains("Moved folder: dist/releases/next to dist/releases/1.0"), out);
        assertTrue(out.contains("Release 1.0 already exists."), out);
        String rel = Files.readString(repo.resolve("dist/releases/1.0/release.changelog.xml"));
        // The changeset author is the connected schema HR, and the tag matches the version.
        assertTrue(rel.contains("<changeSet id=\"release-1.0\" author=\"HR\">"), rel);
        assertTrue(rel.contains("<tagDatabase tag=\"1.0\"/>"), rel);
        assertTrue(Files.readString(repo.resolve("dist/releases/main.changelog.xml")).contains("1.0/release.changelog.xml"));
        // Recorded so gen-artifact later names the artifact demo-1.1 after the last release.
        assertTrue(Files.readString(repo.resolve(".dbtools/project.config.json")).contains("\"lastReleaseVersion\" : \"1.0\""));
        commitAll("release 1.0");

        // two changes staged, one released with -include
        git.checkout().setCreateBranch(true).setName("feature2").call();
        shell(repo, "project stage add-custom -file-name f2\n");
        commitAll("f2");
        // feature3 branches from feature2, so next holds both f2 and f3, and f3 is left
        // uncommitted.
        git.checkout().setCreateBranch(true).setName("feature3").call();
        shell(repo, "project stage add-custom -file-name f3\n");
        // -include feature2 releases only that change: 2 staged, 1 released, 1 kept.
        out = shell(repo, "project release -version 1.1 -include feature2 -verbose\n"
                + "project release -version 1.2 -exclude nosuch\n", CONNECT);
        assertTrue(out.contains("Changes: 2, released: 1, kept in next: 1"), out);
        assertTrue(out.contains("Changes not found in dist/releases/next: nosuch"), out);
        assertTrue(Files.exists(repo.resolve("dist/releases/1.1/changes/feature2/stage.changelog.xml")));
        // The change left behind stays listed in the new next release changelog.
        assertTrue(Files.readString(repo.resolve("dist/releases/next/release.changelog.xml")).contains("changes/feature3/"));
        commitAll("release 1.1");
    }

    @Test
    @Order(6)
    void genArtifact() throws Exception {
        // The script runs: default zip, tgz, zip again (refused without -force), forced zip,
        // overridden name and version giving demo-2.0, and an unsupported rar.
        String out = shell(repo, "project gen-artifact\nproject gen-artifact -format tgz\nproject gen-artifact\n"
                + "project gen-artifact -force\nproject gen-artifact -name demo -version 2.0\nproject gen-artifact -format rar\n");
        assertTrue(out.contains("Your artifact has been generated demo-1.1.zip"), out);
        assertTrue(out.contains("Your artifact has been generated demo-1.1.tgz"), out);
        assertTrue(out.contains("Artifact demo-1.1 already exists. Use -force to overwrite it."), out);
        assertTrue(out.contains("Your artifact has been generated demo-2.0.zip"), out);
        assertTrue(out.contains("Artifact format not supported"), out);
        assertTrue(Files.size(repo.resolve("artifact/demo-1.1.tgz")) > 0);
        List<String> names = new ArrayList<>();
        // Entry names are relative to dist, so install.sql sits at the top and releases below it.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(repo.resolve("artifact/demo-1.1.zip")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        assertTrue(names.contains("install.sql"), names.toString());
        assertTrue(names.contains("releases/main.changelog.xml"), names.toString());
        assertTrue(names.contains("releases/1.0/release.changelog.xml"), names.toString());
    }

    @Test
    @Order(7)
    void verify() throws Exception {
        // The third command asks for both lists and is refused, and the fourth names an unknown
        // test.
        String out = shell(repo, "project verify -list-groups\nproject verify -list-tests\n"
                + "project verify -list-groups -list-tests\nproject verify -test NoSuch\n");
        assertTrue(out.contains("Groups\n------\n"), out);
        assertTrue(out.contains("snapshot"), out);
        assertTrue(out.contains("verifyprojectname"), out);
        assertTrue(out.contains("-list-groups and -list-tests cannot be used together."), out);
        assertTrue(out.contains("Test NoSuch not found."), out);

        out = shell(repo, "project verify -group Init -verbose\n");
        // The Init group yields two info lines and no errors or warnings for this project.
        assertTrue(out.contains("Group Init: 0 errors, 0 warnings, 2 info"), out);
        assertTrue(out.contains("Project name: demo"), out);
        // a configuration with no differences passes its check
        assertTrue(VerifyEngine.getInstance().runService("InitConfigFilesChanges"));
        // Runs one named test and then the full suite, whose summary carries "Total: ".
        out = shell(repo, "project verify -test VerifyProjectName -verbose\nproject verify\n");
        assertTrue(out.contains("VerifyProjectName"), out);
        assertTrue(out.contains("Total: "), out);
    }

    @Test
    void verifyNamesTheGeneratedFormatOfAFreshProject() throws Exception {
        // A new folder outside repo, so init here is not refused as nested.
        Path fresh = Files.createDirectories(dir.resolve("fresh"));
        String out = shell(fresh, "project init -name fresh -schemas hr\nproject verify -test StageChangelogFilesValid -verbose\n"
                + "project verify -test StageDuplicateEntries -verbose\n");
        assertFalse(out.contains("Unknown"), out);
        // split with limit -1 keeps trailing empty pieces, so 3 pieces means exactly 2
        // occurrences, one per verify test; for example "aXbX".split("X", -1) gives ["a","b",""].
        assertEquals(3, out.split("Generated format: liquibase", -1).length, out);
    }

    @Test
    @Order(8)
    void verifySnapshot() throws Exception {
        Path tables = Files.createDirectories(repo.resolve("src/database/hr/tables"));
        // emp.sql ends with a snapshot comment, so the snapshot check passes for it.
        Files.writeString(tables.resolve("emp.sql"), "create table emp (id number);\n\n\n-- sqlcl_snapshot "
                + "{\"hash\":\"abc\",\"type\":\"TABLE\",\"name\":\"EMP\",\"schemaName\":\"HR\",\"sxml\":\"\"}\n");
        String out = shell(repo, "project verify snapshot -verbose\n");
        assertFalse(out.contains("ERROR"), out);
        // dept.sql has no snapshot comment, which the Snapshot group reports as NO_SNAPSHOT.
        Files.writeString(tables.resolve("dept.sql"), "create table dept (id number);\n");
        out = shell(repo, "project verify -group Snapshot -verbose\n");
        assertTrue(out.contains("Group Snapshot: 1 errors"), out);
        assertTrue(out.contains("NO_SNAPSHOT"), out);
        // Counting pieces minus one asserts dept.sql is reported exactly once.
        assertEquals(1, out.split("path=src/database/hr/tables/dept.sql", -1).length - 1, out);
    }
}
