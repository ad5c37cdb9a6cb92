package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.core.oci.server.LocalOCIServer;
import oracle.dbtools.raptor.newscriptrunner.Main;

/** SET SQLFORMAT, UNLOAD to a missing folder and LOAD from cloud storage, through the start. */
class SqlFormatUnloadLoadTest {

    static final String TABLE = "create table t (id number, name varchar2(9));\ninsert into t values (1, 'a b');\n";

    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    static byte[] shell(String lines, String service) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, "scott/tiger@//localhost:1521/" + service);
        return out.toByteArray();
    }

    @Test
    void sqlFormatsPrintTheirRows() throws Exception {
        String out = new String(shell(TABLE + "set sqlformat insert\nselect * from t;\nset sqlformat html\nselect * from t;\n"
                + "set sqlformat delimited | [ ]\nselect * from t;\n", "fmt"), StandardCharsets.UTF_8);
        assertTrue(out.contains("Insert into T (ID,NAME) values (1,'a b');"), out);
        assertTrue(out.contains("<td>a b</td>") && !out.contains("no rows selected"), out);
        assertTrue(out.contains("[ID]|[NAME]\n1|[a b]\n"), out);
        byte[] xlsx = shell("set sqlformat xlsx\nselect * from t;\n", "fmt");
        int pk = new String(xlsx, StandardCharsets.ISO_8859_1).indexOf("PK\3\4");
        Path file = Files.write(dir.resolve("t.xlsx"), java.util.Arrays.copyOfRange(xlsx, pk, xlsx.length));
        try (ZipFile zip = new ZipFile(file.toFile())) {
            String sheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(sheet.contains("<row r=\"1\">\n<c r=\"A1\" t=\"inlineStr\"><is><t>ID</t>"), sheet);
        }
    }

    @Test
    void unloadToMissingFolderSaysSo() throws Exception {
        Path missing = dir.resolve("nosuch");
        String out = new String(shell(TABLE + "unload t dir " + missing + "\n", "unl"), StandardCharsets.UTF_8);
        assertTrue(out.contains("Directory " + missing + " does not exist."), out);
    }

    @Test
    void unloadedDatesLoadBack() throws Exception {
        Path out = Files.createDirectories(dir.resolve("dates"));
        String run = new String(shell("create table emp (id number, hired date);\ninsert into emp values (1, date '2021-03-04');\n"
                + "insert into emp values (2, null);\nunload emp dir " + out + "\ndelete from emp;\n"
                + "load emp " + out.resolve("EMP_DATA_TABLE.csv") + "\nselect id, to_char(hired, 'YYYY-MM-DD') h from emp order by id;\n",
                "dates"), StandardCharsets.UTF_8);
        assertTrue(run.contains("#INFO Rows processed: 2\n#INFO Rows in error: 0"), run);
        assertTrue(run.matches("(?s).* 1 2021-03-04\n 2\n.*"), run);
    }

    @Test
    void unloadedTimestampsAndDatesLoadBackUnderTheSessionFormats() throws Exception {
        Path out = Files.createDirectories(dir.resolve("stamps"));
        String run = new String(shell("create table ts1 (id number, ts timestamp, d date);\n"
                + "insert into ts1 values (1, timestamp '2021-05-06 07:08:09.5', date '1999-01-15');\n"
                + "insert into ts1 values (2, timestamp '2021-05-07 17:08:09.25', null);\nunload ts1 dir " + out + "\n"
                + "create table ts2 as select * from ts1 where 1=0;\nset load scan_rows 0\nload ts2 " + out.resolve("TS1_DATA_TABLE.csv")
                + "\nselect count(*) same from ts1 join ts2 on ts2.id = ts1.id and ts2.ts = ts1.ts and decode(ts2.d, ts1.d, 1) = 1;\n",
                "stamps"), StandardCharsets.UTF_8);
        assertTrue(run.contains("#INFO Rows processed: 2\n#INFO Rows in error: 0"), run);
        assertTrue(run.matches("(?s).*SAME\n-+\n +2\n.*"), run);
    }

    @Test
    void fourDigitYearsLoadIntoNewAndExistingDates() throws Exception {
        Path csv = Files.writeString(dir.resolve("d4.csv"), "ID,D\n1,04-MAR-2021\n2,15-JAN-1999\n");
        String out = new String(shell("load t4 " + csv + " new\ncreate table t5 (id number, d date);\nload t5 " + csv + "\n"
                + "select t4.id, to_char(t4.d, 'YYYY-MM-DD') d4, to_char(t5.d, 'YYYY-MM-DD') d5 from t4 join t5 on t5.id = t4.id order by 1;\n",
                "years"), StandardCharsets.UTF_8);
        assertFalse(out.contains("#ERROR"), out);
        assertTrue(out.matches("(?s).* 1 2021-03-04 2021-03-04\n 2 1999-01-15 1999-01-15\n.*"), out);
    }

    @Test
    void loadFromCloudStorageWarnsNothing() throws Exception {
        Path srv = dir.resolve("srv");
        Files.writeString(Files.createDirectories(srv.resolve("n/ns1/b/bkt1/o")).resolve("d.csv"), "ID,NAME\n1,a\n2,b\n");
        Files.writeString(Files.createDirectories(srv.resolve("identity")).resolve("tenancy.json"), "{\"id\":\"ocid1.tenancy.oc1..t\",\"name\":\"t\"}");
        try (LocalOCIServer server = LocalOCIServer.start(srv, 0)) {
            Path key = Files.writeString(dir.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
            Files.writeString(Files.createDirectories(dir.resolve("home/.oci")).resolve("config"), "[DEFAULT]\nuser=ocid1.user.oc1..u\n"
                    + "fingerprint=11:22\ntenancy=ocid1.tenancy.oc1..t\nregion=us-ashburn-1\nkey_file=" + key + "\nendpoint=" + server.getEndpoint() + "\n");
            ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                    "-Duser.home=" + dir.resolve("home"), "-Ddbtools.home=" + dir.resolve("home"), "-Ddbtools.db.dir=" + dir.resolve("db"),
                    "-cp", System.getProperty("java.class.path"), Main.class.getName(), "scott/tiger@//localhost:1521/cs");
            pb.environment().remove("OCI_SQLCL_CONFIG_FILE");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            p.getOutputStream().write(("oci profile DEFAULT\nset cloudstorage uri https://objectstorage.us-ashburn-1.oraclecloud.com/n/ns1/b/bkt1/o/\n"
                    + "set cloudstorage transfer oci\nload t cs /o/d.csv new\n").getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            assertTrue(out.contains("#INFO Rows processed: 2"), out);
            assertFalse(out.contains("1B2M2Y8AsgTpgAmY7PhCfg=="), out); // the MD5 of nothing: a second close
        }
    }
}
