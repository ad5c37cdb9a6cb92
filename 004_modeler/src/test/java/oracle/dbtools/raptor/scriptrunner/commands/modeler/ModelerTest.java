/*
 * Runs modeler ddl and modeler report over the shop.json design from the test resources, through
 * Main.run and without a database. It checks the printed DDL, a saved script and the HTML reports.
 * home sets the home and database folders to a temporary directory and resolves the design path
 * from the classpath. shell feeds the lines as stdin and returns everything printed. The report
 * test also expects a stylesheet and an image beside the HTML files, and further tests cover the
 * help text and argument errors.
 */
package oracle.dbtools.raptor.scriptrunner.commands.modeler;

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

/** The MODELER jobs on the sample design, through the shell's start (no database). */
class ModelerTest {

    @TempDir
    static Path dir;

    static String design;

    @BeforeAll
    static void home() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        // Going from URL to URI to Path needs the resource to be a plain file on disk, not an
        // entry inside a jar.
        design = Path.of(ModelerTest.class.getResource("/modeler/shop.json").toURI()).toString();
    }

    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void ddlPrintsTheRelationalModel() throws Exception {
        // No -dbsite is given, so the header is expected to name Oracle Database 21c.
        String out = shell("modeler ddl -design " + design + " -relmodel Shop\n");
        assertTrue(out.contains("-- site: Oracle Database 21c"), out);
        assertTrue(out.contains("CREATE TABLE CUSTOMERS"), out);
        assertTrue(out.contains("STATUS      VARCHAR2 (10) DEFAULT 'NEW' NOT NULL CHECK ( STATUS IN ('NEW', 'PAID', 'SHIPPED'))"), out);
        assertTrue(out.contains("ADD CONSTRAINT ORDERS_CUSTOMERS_FK FOREIGN KEY"), out);
        // The closing summary must count exactly two CREATE TABLE statements.
        assertTrue(out.contains("-- CREATE TABLE                            2"), out);
    }

    @Test
    void ddlSiteConfigAndOutputFile() throws Exception {
        Path sql = dir.resolve("shop.sql");
        String config = Path.of(ModelerTest.class.getResource("/modeler/ddlconfig.json").toURI()).toString();
        // The first run uses a named site from the DDL config file. The second uses the short
        // forms -d, -rm and -o to write the script to a file.
        String out = shell("modeler ddl -design " + design + " -relmodel Shop -dbsite Production -ddlconfigfile " + config + "\n"
                + "modeler ddl -d " + design + " -rm Shop -o " + sql + "\n");
        assertTrue(out.contains("-- site: Production (Oracle Database 19c)"), out);
        // DROP TABLE is expected from the run with the config file. The saved script from the run
        // without it must contain none.
        assertTrue(out.contains("DROP TABLE ORDERS CASCADE CONSTRAINTS"), out);
        String saved = Files.readString(sql);
        assertTrue(saved.contains("CREATE TABLE ORDERS"), saved);
        assertFalse(saved.contains("DROP TABLE"), saved);
    }

    @Test
    void reportsWriteHtmlWithCssAndImages() throws Exception {
        Path reports = dir.resolve("reports");
        // Three reports go into one folder in one session, and only the Tables report gets a title
        // and company name.
        String out = shell("modeler report -design " + design + " -type Tables -relmodel Shop -filename t -outputpath " + reports
                + " -title \"Shop tables\" -companyname Acme\n"
                + "modeler report -design " + design + " -type Entities -filename e -outputpath " + reports + "\n"
                + "modeler report -design " + design + " -type Domains -filename d -outputpath " + reports + "\n");
        // One lower-case check guards all three runs at once.
        assertFalse(out.contains("error"), out);
        String tables = Files.readString(reports.resolve("t.html"));
        assertTrue(tables.contains("Shop tables") && tables.contains("Acme") && tables.contains("ORDERS_CUSTOMERS_FK"), tables);
        assertTrue(Files.readString(reports.resolve("e.html")).contains("Customer"));
        assertTrue(Files.readString(reports.resolve("d.html")).contains("ORDER_STATUS"));
        // Report support files are expected in css and img folders under outputpath.
        assertTrue(Files.size(reports.resolve("css/osddm_main.css")) > 0);
        assertTrue(Files.exists(reports.resolve("img/discloseexpanded_ena.png")));
    }

    @Test
    void bareOrShortCommandPrintsHelp() throws Exception {
        // Bare 'modeler' must print the general help exactly once, so 'modeler ddl' does not print
        // it again. The ddl description must appear at least twice.
        String out = shell("modeler\nmodeler ddl\n");
        assertTrue(out.contains("MODELER makes DDL scripts") && out.indexOf("MODELER makes DDL scripts") == out.lastIndexOf("MODELER makes DDL scripts"), out);
        assertTrue(out.indexOf("Generates the DDL of a relational model") != out.lastIndexOf("Generates the DDL of a relational model"), out);
    }

    @Test
    void argumentErrors() throws Exception {
        // Five lines: a missing design file, an unknown relational model, a Tables report without
        // -relmodel, an unknown report type, and -relmodel with no value.
        String out = shell("modeler ddl -design /no/such.json -relmodel Shop\n"
                + "modeler ddl -design " + design + " -relmodel Nope\n"
                + "modeler report -design " + design + " -type Tables -filename t -outputpath " + dir + "\n"
                + "modeler report -design " + design + " -type Bogus -filename t -outputpath " + dir + "\n"
                + "modeler ddl -design " + design + " -relmodel\n");
        assertTrue(out.contains("The design file does not exist or its name has no extension."), out);
        assertTrue(out.contains("The relational model does not exist in the design."), out);
        // A Tables report is expected to require -relmodel.
        assertTrue(out.contains("Invalid or missing argument: -RELMODEL"), out);
        assertTrue(out.contains("Unsupported report type. Use one of Tables"), out);
        assertTrue(out.contains("Syntax error at \"-relmodel\""), out);
    }
}
