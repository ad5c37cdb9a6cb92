package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.core.oci.server.LocalOCIServer;
import oracle.dbtools.raptor.newscriptrunner.Main;

/**
 * LOAD, UNLOAD, SET LOADFORMAT and SET LOAD through the start, on the database stand-in (each
 * test its own database) and, for cloud storage, the stand-in cloud server. The shell runs in a
 * child JVM whose working directory holds the data files.
 */
class DataJobsTest {

    static final String URI = "https://objectstorage.us-ashburn-1.oraclecloud.com/n/ns1/b/bkt1/o/";
    static final String CSV = "ID,NAME,CITY\n1,Alice,\"Paris, France\"\n2,Bob,London\n3,\"Carol \"\"C\"\"\",Berlin\n";
    static final String ROWS = " 1 Alice     Paris, France\n 2 Bob       London\n 3 Carol \"C\" Berlin\n";
    static final String CREATE = "create table t (id number, name varchar2(40), city varchar2(40));\n";

    @TempDir
    static Path dir;
    static Path work;
    static LocalOCIServer server;
    static int db;

    @BeforeAll
    static void files() throws Exception {
        work = Files.createDirectories(dir.resolve("work"));
        Files.writeString(work.resolve("data.csv"), CSV);
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(work.resolve("data.csv.gz").toFile()))) {
            out.write(CSV.getBytes(StandardCharsets.UTF_8));
        }
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(work.resolve("emp.xlsx").toFile())) {
            Sheet s = wb.createSheet("data");
            Object[][] rows = { { "ID", "NAME", "CITY" }, { 1, "Alice", "Paris, France" }, { 2, "Bob", "London" }, { 3, "Carol", "Berlin" } };
            for (int r = 0; r < rows.length; r++) {
                Row row = s.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    if (rows[r][c] instanceof Integer) {
                        row.createCell(c).setCellValue((Integer) rows[r][c]);
                    } else {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            wb.write(out);
        }

        Path srv = dir.resolve("srv");
        Files.createDirectories(srv.resolve("n/ns1/b/bkt1/o"));
        Path identity = Files.createDirectories(srv.resolve("identity"));
        Files.writeString(identity.resolve("tenancy.json"), "{\"id\":\"ocid1.tenancy.oc1..aaaatenancy\",\"name\":\"mytenancy\"}");
        Files.writeString(identity.resolve("regions.json"), "[{\"regionKey\":\"IAD\",\"regionName\":\"us-ashburn-1\",\"isHomeRegion\":true,\"status\":\"READY\"}]");
        server = LocalOCIServer.start(srv, 0);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        Path key = dir.resolve("key.pem");
        Files.writeString(key, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(gen.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        Files.writeString(Files.createDirectories(dir.resolve("home/.oci")).resolve("config"),
                "[DEFAULT]\nuser=ocid1.user.oc1..aaaauser\nfingerprint=11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff:00\n"
                        + "tenancy=ocid1.tenancy.oc1..aaaatenancy\nregion=us-ashburn-1\nkey_file=" + key + "\nendpoint=" + server.getEndpoint() + "\n");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Runs the lines in a new shell connected to a new database. */
    static String shell(String lines) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                "-Duser.home=" + dir.resolve("home"), "-Ddbtools.home=" + dir.resolve("dbtools"), "-Ddbtools.db.dir=" + dir.resolve("db"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "scott/tiger@//localhost:1521/data" + (++db));
        pb.environment().remove("OCI_SQLCL_CONFIG_FILE");
        pb.directory(work.toFile());
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        p.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    static String sheet(Path file) throws Exception {
        StringBuilder sb = new StringBuilder();
        DataFormatter fmt = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(file.toFile())) {
            for (Row r : wb.getSheetAt(0)) {
                for (int c = 0; c < r.getLastCellNum(); c++) {
                    sb.append(c > 0 ? "|" : "").append(fmt.formatCellValue(r.getCell(c)));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    void loadCsvIntoExistingTable() throws Exception {
        String out = shell(CREATE + "load t data.csv\nselect * from t;\n");
        assertTrue(out.contains("format csv\ncolumn_names on\ndelimiter ,\nenclosures \"\"\n"), out);
        assertTrue(out.contains("Load data SCOTT.T\n"), out);
        assertTrue(out.contains("#INFO Rows processed: 3\n#INFO Rows in error: 0\n"), out);
        assertTrue(out.contains(ROWS), out);
    }

    @Test
    void loadIntoUnderscoreNameTakesOnlyThatTable() throws Exception {
        String out = shell("create table tx1 (z number not null);\nload t_1 data.csv new\ntruncate table t_1;\n"
                + "load t_1 data.csv\nselect * from t_1;\n");
        assertTrue(out.contains("Create a new table and load data SCOTT.T_1\n"), out);
        assertTrue(out.matches("(?s)(.*#INFO Rows processed: 3\n#INFO Rows in error: 0\n){2}.*"), out);
        assertTrue(out.contains(ROWS), out);
    }

    @Test
    void loadShortLineLeavesItsMissingColumnsEmpty() throws Exception {
        Files.writeString(work.resolve("short.csv"), "ID,X,NAME\n1,q\n2,r,Bob\n");
        String out = shell("create table s (id number, name varchar2(40));\nset load unknown_columns_fail off\n"
                + "load s short.csv\nselect * from s;\n");
        assertTrue(out.contains("#INFO Rows processed: 2\n#INFO Rows in error: 0\n"), out);
        assertTrue(out.matches("(?s).*ID NAME\\s+-- ----\\s+ 1\\s+ 2 Bob\n.*"), out);
    }

    @Test
    void loadNewShowDdlAndErrors() throws Exception {
        String out = shell("load t2 data.csv new\nselect * from t2;\nload t3 data.csv show_ddl\nload t2 data.csv.gz\n"
                + "load t2 nosuch.csv\nload t9 data.csv\nload t2 data.csv new\n");
        assertTrue(out.contains("Create a new table and load data SCOTT.T2\n"), out);
        assertTrue(out.contains(ROWS), out);
        assertTrue(out.contains("CREATE TABLE \"SCOTT\".\"T3\" (\n  \"ID\" NUMBER(3),\n  \"NAME\" VARCHAR2(26),\n  \"CITY\" VARCHAR2(26)\n);"), out);
        // the extension (gz) must equal the format (csv)
        assertTrue(out.contains("The file extension does not match the load format (see SET LOADFORMAT)."), out);
        assertTrue(out.contains("File nosuch.csv was not found or cannot be read."), out);
        assertTrue(out.contains("Table SCOTT.T9 does not exist."), out);
        assertTrue(out.contains("Table SCOTT.T2 already exists."), out);
    }

    @Test
    void setLoadFormatAndLoad() throws Exception {
        String out = shell("set loadformat xlsx\nshow loadformat\nload x1 emp.xlsx new\nselect * from x1;\n"
                + "set loadformat csv delimiter ; enclosures off skip_rows 1\nshow loadformat\nset loadformat bogus\n"
                + "set load batch_rows 10 errors unlimited\nshow load\nset load clean_names nonsense\n");
        assertTrue(out.contains("format xlsx\ncolumn_names on\n"), out);
        assertTrue(out.contains("Create a new table and load data SCOTT.X1\n"), out);
        assertTrue(out.contains(" 1 Alice Paris, France\n 2 Bob   London\n 3 Carol Berlin\n"), out);
        assertTrue(out.contains("format csv\ncolumn_names on\ndelimiter ;\nenclosures \n"), out);
        assertTrue(out.contains("skip_rows 1\n"), out);
        assertTrue(out.contains("SET LOADFORMAT: unknown format bogus"), out);
        assertTrue(out.contains("batch_rows 10\nbatches_per_commit 10\n"), out);
        assertTrue(out.contains("errors unlimited\n"), out);
        assertTrue(out.contains("SET LOAD: invalid value nonsense for CLEAN_NAMES"), out);
    }

    @Test
    void loadXlsxWhoseTableStartsInColumnC() throws Exception {
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(work.resolve("offset.xlsx").toFile())) {
            Sheet s = wb.createSheet("data");
            String[][] rows = { { "ID", "NAME" }, { "1", "Alice" }, { "2", "Bob" } };
            for (int r = 0; r < rows.length; r++) {
                Row row = s.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c + 2).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        String out = shell("set loadformat xlsx\nload x2 offset.xlsx new\nselect * from x2;\n");
        assertTrue(out.contains(" 1 Alice\n 2 Bob\n"), out);
    }

    @Test
    void loadMissingFileAfterCdSaysSo() throws Exception {
        String out = shell(CREATE + "cd " + work + "\nload t nosuch.csv\n");
        assertTrue(out.contains("File nosuch.csv was not found or cannot be read."), out);
    }

    @Test
    void unloadCsvToCurrentAndOtherDirectory() throws Exception {
        Path outDir = Files.createDirectories(dir.resolve("out"));
        String out = shell(CREATE + "load t data.csv\nunload t\nunload t dir " + outDir + "\nunload nosuch\n");
        assertTrue(out.contains("File Name: " + work.resolve("T_DATA_TABLE.csv") + "\nNumber of Rows Exported: 3\n"), out);
        assertTrue(out.contains("File Name: " + outDir.resolve("T_DATA_TABLE.csv")), out);
        assertTrue(out.contains("TABLE SCOTT.NOSUCH does not exist."), out);
        String expected = "\"ID\",\"NAME\",\"CITY\"\n1,\"Alice\",\"Paris, France\"\n2,\"Bob\",\"London\"\n3,\"Carol \"\"C\"\"\",\"Berlin\"\n";
        assertEquals(expected, Files.readString(work.resolve("T_DATA_TABLE.csv")).replace("\r\n", "\n"));
        assertEquals(expected, Files.readString(outDir.resolve("T_DATA_TABLE.csv")).replace("\r\n", "\n"));
    }

    @Test
    void unloadXlsAndXlsx() throws Exception {
        Path outDir = Files.createDirectories(dir.resolve("xl"));
        String out = shell(CREATE + "load t data.csv\nset loadformat xlsx\nunload t dir " + outDir + "\nset loadformat xls\nunload t dir " + outDir + "\n");
        assertTrue(out.contains("File Name: " + outDir.resolve("T_DATA_TABLE.xlsx")), out);
        assertTrue(out.contains("File Name: " + outDir.resolve("T_DATA_TABLE.xls")), out);
        String expected = "ID|NAME|CITY\n1|Alice|Paris, France\n2|Bob|London\n3|Carol \"C\"|Berlin\n";
        assertEquals(expected, sheet(outDir.resolve("T_DATA_TABLE.xlsx")));
        assertEquals(expected, sheet(outDir.resolve("T_DATA_TABLE.xls")));
    }

    @Test
    void unloadAndLoadCloudStorage() throws Exception {
        String cs = "oci profile DEFAULT\nset cloudstorage uri " + URI + "\nset cloudstorage transfer oci\n";
        String out = shell(CREATE + "load t data.csv\n" + cs + "unload t cs\n");
        assertTrue(out.contains("Cloud Storage Object: " + URI + "T_DATA_TABLE.csv\nNumber of Rows Exported: 3\n"), out);
        assertTrue(Files.readString(dir.resolve("srv/n/ns1/b/bkt1/o/T_DATA_TABLE.csv")).startsWith("\"ID\",\"NAME\",\"CITY\""));
        out = shell(cs + "load t6 cs /o/T_DATA_TABLE.csv new\nselect * from t6;\nload t7 cs /o/nosuch.csv new\n");
        assertTrue(out.contains("Cloud storage target: " + URI + "T_DATA_TABLE.csv\n"), out);
        assertTrue(out.contains(ROWS), out);
        assertTrue(out.contains("Load error: Not Found"), out);
        assertFalse(out.contains("SCOTT.T7 does not exist"), out);
    }
}
