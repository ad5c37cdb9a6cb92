package oracle.dbtools.net.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.core.oci.server.LocalOCIServer;
import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.raptor.newscriptrunner.Main;
import oracle.dbtools.transfer.location.OracleDbmsCloudStorageLocation;

/**
 * OCI, CS, OBS and CONNECT -OCI against the stand-in cloud server. The shell runs in a child JVM
 * whose user.home holds ~/.oci/config (endpoint = the stand-in) and whose working directory is
 * where files are put from and got into.
 */
class CloudJobsTest {

    static final String URI = "https://objectstorage.us-ashburn-1.oraclecloud.com/n/ns1/b/bkt1/o/";

    @TempDir
    static Path dir;
    static Path work;
    static LocalOCIServer server;

    @BeforeAll
    static void cloud() throws Exception {
        Path srv = dir.resolve("srv");
        Files.createDirectories(srv.resolve("n/ns1/b/bkt1/o"));
        Path identity = Files.createDirectories(srv.resolve("identity"));
        Files.writeString(identity.resolve("tenancy.json"), "{\"id\":\"ocid1.tenancy.oc1..aaaatenancy\",\"name\":\"mytenancy\"}");
        Files.writeString(identity.resolve("regions.json"), "[{\"regionKey\":\"IAD\",\"regionName\":\"us-ashburn-1\",\"isHomeRegion\":true,\"status\":\"READY\"},"
                + "{\"regionKey\":\"PHX\",\"regionName\":\"us-phoenix-1\",\"isHomeRegion\":false,\"status\":\"READY\"}]");
        Files.writeString(identity.resolve("compartments.json"), "[{\"id\":\"ocid1.compartment.oc1..dev\",\"name\":\"dev\",\"compartmentId\":\"ocid1.tenancy.oc1..aaaatenancy\"},"
                + "{\"id\":\"ocid1.compartment.oc1..team\",\"name\":\"team\",\"compartmentId\":\"ocid1.compartment.oc1..dev\"}]");
        Files.writeString(Files.createDirectories(srv.resolve("databasetools")).resolve("ocid1.databasetoolsconnection.oc1..conn1.json"),
                "{\"id\":\"ocid1.databasetoolsconnection.oc1..conn1\",\"displayName\":\"MyDb\",\"compartmentId\":\"ocid1.compartment.oc1..dev\","
                        + "\"type\":\"ORACLE_DATABASE\",\"connectionString\":\"//localhost:1521/clouddb\",\"userName\":\"scott\",\"password\":\"tiger\"}");
        server = LocalOCIServer.start(srv, 0);

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        Path key = dir.resolve("key.pem");
        Files.writeString(key, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(gen.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        String profile = "user=ocid1.user.oc1..aaaauser\nfingerprint=11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff:00\n"
                + "tenancy=ocid1.tenancy.oc1..aaaatenancy\nregion=us-ashburn-1\nkey_file=" + key + "\nendpoint=" + server.getEndpoint() + "\n";
        Files.writeString(Files.createDirectories(dir.resolve("home/.oci")).resolve("config"),
                "[DEFAULT]\n" + profile + "\n[OTHER]\nregion=us-phoenix-1\n");
        Files.writeString(dir.resolve("config2"), "[DEFAULT]\n" + profile + "\n[TEST]\nregion=us-phoenix-1\n");
        work = Files.createDirectories(dir.resolve("work"));
        Files.writeString(work.resolve("hello.txt"), "hello cloud\n");
        StringBuilder numbers = new StringBuilder();
        for (int i = 1; i <= 1000; i++) {
            numbers.append(i).append('\n');
        }
        Files.writeString(work.resolve("numbers.txt"), numbers);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static String shell(String lines) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                "-Duser.home=" + dir.resolve("home"), "-Ddbtools.home=" + dir.resolve("dbtools"), "-Ddbtools.db.dir=" + dir.resolve("db"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName());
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

    @Test
    void ociProfileRegionCompartmentsClear() throws Exception {
        String out = shell("oci profile\noci profile TEST " + dir.resolve("config2") + "\noci profile\noci region list\n"
                + "oci region nowhere-1\noci compartments list\noci clear\noci profile\n");
        assertTrue(out.startsWith("Profiles:\n\t DEFAULT\n\t OTHER\n"), out);
        assertTrue(out.contains("Region set to: us-phoenix-1\nCloud storage profile set to TEST\nCloud storage transfer set to oci\n"), out);
        assertTrue(out.contains("Profiles:\n\t DEFAULT\n\t*TEST\n"), out);
        assertTrue(out.contains("us-ashburn-1\t(HOME REGION)\nus-phoenix-1\n"), out);
        assertTrue(out.contains("The tenancy is not subscribed to region nowhere-1"), out);
        assertTrue(out.contains("dev\nteam\n"), out);
        assertTrue(out.contains("Profile cleared\nRegion cleared\nConnection cleared\nProfiles:\n\t DEFAULT\n\t TEST\n"), out);
    }

    @Test
    void ociSignedRequests() throws Exception {
        String out = shell("oci profile DEFAULT\nset cloudstorage uri " + URI + "\noci put hello.txt\noci put hello.txt /o/report.txt\n"
                + "oci get -host objectstorage.us-ashburn-1.oraclecloud.com /n/ns1/b/bkt1/o/?fields=name,size\n"
                + "oci get /o/report.txt\noci delete /o/report.txt\noci delete /o/report.txt\n");
        assertTrue(out.contains("The URI is incomplete: it needs a namespace, a bucket and an object."), out);
        assertTrue(out.contains("{\"name\":\"report.txt\",\"size\":12}"), out);
        assertTrue(out.contains("Response saved to " + work.resolve("report.txt")), out);
        assertTrue(out.contains("Status:204 No Content\nStatus:404 Not Found\n{\"code\":\"ObjectNotFound\""), out);
    }

    @Test
    void csPutListPeekGetDelete() throws Exception {
        String out = shell("oci profile DEFAULT\nset cloudstorage uri " + URI + "\nset cloudstorage transfer oci\nshow cloudstorage\n"
                + "cs put hello.txt\ncs put numbers.txt\ncs list -object\ncs peek hello.txt\ncs peek -pos 6 -size 5 hello.txt\ncs peek -size 8 numbers.txt\n"
                + "cs get ../x\ncs delete hello.txt\ncs get numbers.txt\ncs list -o\ncs list -bucket dev\n");
        assertTrue(out.contains("Profile: DEFAULT\nTransfer: oci\nURI: " + URI + "\n"), out);
        assertTrue(out.contains("Uploaded hello.txt to " + URI + "hello.txt"), out);
        assertTrue(out.contains("\nhello.txt\nnumbers.txt\n"), out);
        assertTrue(out.contains("\nhello cloud\n"), out);
        assertTrue(out.contains("\ncloud\n"), out);
        assertTrue(out.contains("1\n2\n3\n4\n"), out);
        assertFalse(out.contains("1\n2\n3\n4\n5\n"), out);
        assertTrue(out.contains("../x is not a valid local file name"), out);
        assertTrue(out.contains("Deleted object " + URI + "hello.txt"), out);
        assertTrue(out.contains("Saved numbers.txt from " + URI + "numbers.txt"), out);
        assertTrue(out.contains("\nbkt1\n"), out);
        assertFalse(Files.exists(dir.resolve("srv/n/ns1/b/bkt1/o/hello.txt")));
    }

    @Test
    void obsObjects() throws Exception {
        String out = shell("obs object list\noci profile DEFAULT\nobs set namespace ns1\nobs set bucket-name bkt1\n"
                + "obs object put -file hello.txt -object-name obs/h.txt\nobs object put -file hello.txt -object-name obs/h.txt -overwrite false\n"
                + "obs object put -file numbers.txt -object-name obs/n.txt -storage-tier InfrequentAccess\n"
                + "obs object list -prefix obs/ -fields size,storageTier\nobs object list -prefix obs/ -limit 1\n"
                + "obs object get -object-name obs/h.txt -file copy.txt\nobs object get -object-name nope.txt -file nope.txt\n"
                + "obs object delete -object-name obs/h.txt\nobs object delete -object-name obs/h.txt\n");
        assertTrue(out.contains("File " + work.resolve("hello.txt") + " uploaded as object obs/h.txt."), out);
        assertTrue(out.contains("Status code: 412"), out);
        assertTrue(out.matches("(?s).*NAME\\s+SIZE STORAGE TIER\\s+-+ -+ -+\\s+obs/h.txt\\s+12 Standard\\s+obs/n.txt\\s+3893 InfrequentAccess\\s.*"), out);
        assertTrue(out.matches("(?s).*NAME\\s+-+\\s+obs/h.txt\\s+Object.*"), out);
        assertEquals("hello cloud\n", Files.readString(work.resolve("copy.txt")));
        assertTrue(out.contains("Unable to download object nope.txt to " + work.resolve("nope.txt") + ".\nStatus code: 404"), out);
        assertTrue(out.contains("Object obs/h.txt deleted.\nUnable to delete object obs/h.txt.\nStatus code: 404"), out);
    }

    @Test
    void connectThroughDatabaseTools() throws Exception {
        String out = shell("oci profile DEFAULT\nconnect -oci mydb\nselect 'via tools' from dual;\nconnect -oci nothere\n"
                + "connect -oci ocid1.autonomousdatabase.oc1..x\n");
        assertTrue(out.contains("Connected."), out);
        assertTrue(out.contains("via tools"), out);
        assertTrue(out.contains("No Database Tools connection has that OCID or display name."), out);
        assertTrue(out.contains("The OCID is not a Database Tools connection OCID.\nThe OCID names a autonomousdatabase."), out);
    }

    @Test
    void dbmsCloudTransferStopsAtTheDatabase() throws Exception {
        String out = shell("connect scott/tiger@//localhost:1521/clouddb\nset cloudstorage uri " + URI + "\n"
                + "set cloudstorage credential MYCRED\nset cloudstorage transfer dbms_cloud\ncs put hello.txt\n");
        assertTrue(out.contains("The DBMS_CLOUD package is not available in the connected database."), out);
        assertTrue(out.contains("Credential MYCRED does not exist in the database."), out);
        assertTrue(out.contains("Unable to put the object."), out);
    }

    /** A JDBC object answering the named methods, recording every call as Type.method. */
    static <T> T fake(Class<T> type, Map<String, Object> answers, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            calls.add(type.getSimpleName() + "." + m.getName());
            return m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0]
                    : answers.containsKey(m.getName()) ? answers.get(m.getName()) : m.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Test
    void dbmsCloudRangedReadClosesItsCall() throws Exception {
        List<String> calls = new ArrayList<>();
        ResultSet hasPackage = fake(ResultSet.class, Map.of("next", true, "getInt", 1), calls);
        Connection conn = fake(Connection.class, Map.of("prepareStatement", fake(PreparedStatement.class, Map.of("executeQuery", hasPackage), calls),
                "prepareCall", fake(CallableStatement.class, Map.of("getBlob", new SerialBlob("hello".getBytes())), calls)), calls);
        try (InputStream in = new OracleDbmsCloudStorageLocation(new CloudStorageUrl(URI + "hello.txt"), "MYCRED", conn).asInputStream(null, 0, 5)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(calls.contains("CallableStatement.close"), calls.toString());
    }
}
