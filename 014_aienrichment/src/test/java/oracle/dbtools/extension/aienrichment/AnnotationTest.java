/*
 * Drives the ANNOTATION command end to end by feeding script text to Main.run and searching the
 * captured output. setUp points the tool's home, database folder and user home into a temporary
 * directory and writes a model_config.json naming a chat model before any test runs. shell opens
 * one session per call on a fresh service name, so each test builds its own objects from TABLES or
 * INSTALLED. The assertions match exact message sequences, so changing any message's wording or
 * order breaks them.
 */
package oracle.dbtools.extension.aienrichment;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/**
 * The ANNOTATION commands through the shell's start, each test on a new database of the stand-in
 * holding DEPT and EMP (EMP referencing DEPT); AUTO-ANNOTATE asks the stand-in cloud AI service
 * with the chat model configured in model_config.json.
 */
class AnnotationTest {

    /**
     * Two tables with one foreign key from EMP to DEPT; the stats, report and most-referenced
     * checks below rely on this exact shape.
     */
    static final String TABLES = "create table dept (deptno number primary key, dname varchar2(20));\n"
            + "create table emp (empno number primary key, ename varchar2(20), deptno number references dept(deptno));\n";
    /**
     * Prefix for tests whose commands need the package installed first.
     */
    static final String INSTALLED = TABLES + "annotation install\n";

    @TempDir
    static Path dir;
    static Path config;
    /**
     * Static because JUnit makes a new instance per test. It is incremented before each connect,
     * so sessions use ann1, ann2 and so on, and no test sees another's objects.
     */
    static int db;

    @BeforeAll
    static void setUp() throws Exception {
        // These are set before any Main.run call here, so the shell's home, database folder and
        // user home all lie under the temporary directory.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        System.setProperty("user.home", dir.resolve("user").toString());
        // The config lives under home/sqlcl inside dbtools.home; autoAnnotateNeedsAChatModel
        // deletes it there and writes it back.
        config = Files.createDirectories(dir.resolve("home/sqlcl")).resolve("model_config.json");
        Files.writeString(config, "{\"chatModel\":{\"servingType\":\"ON-DEMAND\",\"modelName\":\"cohere.command-r-plus\","
                + "\"compartmentId\":\"ocid1.compartment.oc1..aaa\",\"chatModelFamily\":\"OCI_COHERE\"}}");
    }

    /** Runs the lines in one session connected to a new database. */
    static String shell(String lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out,
                "scott/tiger@//localhost:1521/ann" + (++db));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void installAndStatus() throws Exception {
        String out = shell(TABLES + "annotation status\nannotation list-tables\nannotation install\nannotation status\n");
        // The expected text follows the commands in order: status before install, list-tables
        // refused for the missing package, install with its confirmation, then status again.
        assertTrue(out.contains("The annotation package is not installed.\n"
                + "The annotation package is not installed. Install it with ANNOTATION INSTALL.\n"
                + "Installing the annotation package...\nThe annotation package is installed.\nThe annotation package is installed.\n"), out);
        // a second install finds the package in place
        out = shell("annotation install\nannotation install\n");
        assertTrue(out.contains("Installing the annotation package...\nThe annotation package is installed.\nThe annotation package is installed.\n"), out);
        // Matching "rror" catches both Error and error.
        assertFalse(out.contains("rror"), out);
    }

    @Test
    void annotateAndGet() throws Exception {
        // The label is stored as description and read as DESCRIPTION, so lookup ignores case. The
        // second annotate replaces the value, and the unknown label prints nothing, which end
        // following Staff directly confirms.
        String out = shell(INSTALLED + "annotation annotate -type TABLE -name emp -label description -value \"Employees of the company\"\n"
                + "annotation get-annotation -type TABLE -name emp -label DESCRIPTION\n"
                + "annotation annotate -type TABLE -name emp -label description -value Staff\n"
                + "annotation get-annotation -type TABLE -name emp -label description\n"
                + "annotation get-annotation -type TABLE -name emp -label nosuch\nprompt end\n");
        assertTrue(out.contains("Annotation set on TABLE emp.\nEmployees of the company\nAnnotation set on TABLE emp.\nStaff\nend\n"), out);
    }

    @Test
    void annotationTargets() throws Exception {
        // The type text is trimmed and upper-cased (" schema " works). SCHEMA takes no name and
        // reports the connected user, and TABLE COLUMN takes a table.column name.
        String out = shell(INSTALLED + "annotation annotate -type DATABASE -name x -label a -value b\n"
                + "annotation annotate -type VIEW -label a -value b\nannotation annotate -type \" schema \" -label a -value b\n"
                + "annotation get-annotation -type SCHEMA -label a\nannotation annotate -type \"TABLE COLUMN\" -name emp.ename -label a -value c\n"
                + "annotation get-annotation -type \"TABLE COLUMN\" -name emp.ename -label a\n");
        assertTrue(out.contains("Type DATABASE takes no name."), out);
        assertTrue(out.contains("A name (-name) is required for type VIEW."), out);
        assertTrue(out.contains("Annotation set on SCHEMA SCOTT.\nb\n"), out);
        assertTrue(out.contains("Annotation set on TABLE COLUMN emp.ename.\nc\n"), out);
    }

    @Test
    void editAnnotation() throws Exception {
        String out = shell(INSTALLED + "annotation annotate -type TABLE -name emp -label description -value Employees\n"
                + "annotation edit-annotation -type TABLE -name emp -label description -value Staff\n"
                + "annotation get-annotation -type TABLE -name emp -label description\n");
        assertTrue(out.contains("Annotation changed on TABLE emp.\nStaff\n"), out);
    }

    @Test
    void deleteAnnotation() throws Exception {
        String out = shell(INSTALLED + "annotation annotate -type TABLE -name emp -label description -value Employees\n"
                + "annotation delete-annotation -type TABLE -name emp -label description\n"
                + "annotation get-annotation -type TABLE -name emp -label description\nprompt end\n");
        // The get after the delete prints nothing, so end directly follows the delete message.
        assertTrue(out.contains("Annotation deleted from TABLE emp.\nend\n"), out);
    }

    @Test
    void listTables() throws Exception {
        String out = shell(INSTALLED + "annotation list-tables\n");
        // the package's own tables are left out
        assertTrue(out.contains("Tables:\nDEPT\nEMP\n"), out);
    }

    @Test
    void groups() throws Exception {
        // The duplicate add-group and the add to an unknown group must both fail. The raw selects
        // read the package's group tables to check membership without going through the command's
        // own listing.
        String out = shell(INSTALLED + "annotation add-group -group hr\nannotation add-group -group hr\n"
                + "annotation add-to-group -group hr -type TABLE -name emp\nannotation add-to-group -group nogroup -type TABLE -name emp\n"
                + "annotation list-groups\nselect group_name, object_name, object_type from annotations_groups$ natural join annotations_group_members$;\n"
                + "annotation remove-from-group -group hr -type TABLE -name emp\nselect count(*) members from annotations_group_members$;\n"
                + "annotation delete-group -group hr\nannotation list-groups\n");
        assertTrue(out.contains("Group hr created.\nError creating group hr: "), out);
        assertTrue(out.contains("Added emp to group hr.\nError adding the object to group nogroup: "), out);
        assertTrue(out.contains("Groups:\nhr\n"), out);
        assertTrue(out.matches("(?s).*hr\\s+EMP\\s+TABLE\n.*"), out);
        // The regex expects the count(*) heading MEMBERS, its dash rule and a right-aligned 0.
        assertTrue(out.matches("(?s).*Removed emp from group hr\\.\nMEMBERS\n-+\n\\s+0\n.*"), out);
        // endsWith proves that list-groups prints only its heading once hr is deleted.
        assertTrue(out.endsWith("Group hr deleted.\nGroups:\n"), out);
    }

    @Test
    void stats() throws Exception {
        String out = shell(INSTALLED + "annotation annotate -type TABLE -name emp -label description -value Staff\nannotation stats\n");
        assertTrue(out.contains("TABLES NOT FULLY ENRICHED\n-------------------------\nDEPT\nEMP\n"), out);
        // With one description written, 1 of 7 objects is enriched, and 1/7 rounds to 14.29%.
        assertTrue(out.contains("Enrichable objects:  7\nEnriched objects:  1 / 7 (14.29%)\n"), out);
        assertTrue(out.contains("TABLES WITH NO DESCRIPTION\n--------------------------\nDEPT\n"), out);
        assertTrue(out.matches("(?s).*TABLES WITH DESCRIPTION\n.*\nEMP\\s+Staff\n.*"), out);
    }

    @Test
    void mostReferencedTables() throws Exception {
        String out = shell(INSTALLED + "annotation most-referenced-tables\n");
        // DEPT is referenced once, by EMP's deptno foreign key, and nothing references EMP.
        assertTrue(out.contains("DEPT: 1 inbound foreign key(s)\nEMP: 0 inbound foreign key(s)\n"), out);
    }

    @Test
    void reportToFile() throws Exception {
        Path md = dir.resolve("report.md");
        String out = shell(INSTALLED + "annotation annotate -type TABLE -name emp -label description -value Staff\n"
                + "annotation report -output " + md + "\nannotation report -output " + md + "\n");
        assertTrue(out.contains("Annotation report written to " + md + "."), out);
        assertTrue(out.contains("File " + md + " already exists; choose another output file."), out);
        String report = Files.readString(md);
        assertTrue(report.contains("## EMP\n\n### Table Annotations\n\n- **DESCRIPTION**: Staff\n"), report);
        assertTrue(report.contains("## DEPT\n\n### Table Annotations\n\nNone\n"), report);
    }

    @Test
    void autoAnnotate() throws Exception {
        String out = shell(INSTALLED + "annotation auto-annotate -list EMP\nannotation get-annotation -type TABLE -name EMP -label DESCRIPTION\n"
                + "annotation auto-annotate -list EMP\nannotation auto-annotate -list NOSUCH\n");
        // After the first run EMP has its description, so the second run finds nothing to do. The
        // unknown table is reported as a failure message, not an exception.
        assertTrue(out.contains("Descriptions written for 1 table(s): EMP\nTABLE SCOTT.EMP"), out);
        assertTrue(out.contains("Nothing to annotate: every selected table and column has a description."), out);
        assertTrue(out.contains("Auto-annotate failed: Table NOSUCH not found."), out);
    }

    @Test
    void autoAnnotateNeedsAChatModel() throws Exception {
        // The JSON is kept so that finally can put the file back for whichever tests run
        // afterwards.
        String json = Files.readString(config);
        Files.delete(config);
        try {
            String out = shell(INSTALLED + "annotation auto-annotate -list EMP\n");
            assertTrue(out.contains("No chat model is configured. Configure one with MODEL CONFIG CHAT-MODEL."), out);
        } finally {
            Files.writeString(config, json);
            Files.setLastModifiedTime(config, FileTime.fromMillis(1_000_000_000L));
        }
    }
}
