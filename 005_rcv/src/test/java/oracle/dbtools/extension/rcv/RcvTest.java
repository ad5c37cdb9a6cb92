package oracle.dbtools.extension.rcv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/**
 * rcv jobs through the shell's start: each run is a child JVM whose user.home holds the ORACLE_BASE
 * cache and an OCI config, with the cloud stand-in kept under oci.recovery.dir. rcv prints through
 * java.util.logging on stderr, so both streams are read together.
 */
class RcvTest {

    static final String PD = "ocid1.recoveryservicesprotecteddatabase.oc1.us-ashburn-1.testpd1";
    static final String SUBNET = "ocid1.subnet.oc1.iad.aaaasub1";
    static final String CONNECT = "connect scott/tiger@//localhost:1521/svc\n"
            + "create table v$database (db_unique_name varchar2(30), cdb varchar2(3), database_role varchar2(30));\n"
            + "insert into v$database values ('orcl','NO','PRIMARY');\ncommit;\n";

    @TempDir
    Path dir;
    Path home;
    Path rcv;
    Path cloud;
    String auth;

    @BeforeEach
    void setUp() throws Exception {
        home = dir.resolve("home");
        rcv = dir.resolve("base/rcv");
        cloud = dir.resolve("cloud");
        Files.createDirectories(home.resolve(".rcv"));
        Files.createDirectories(home.resolve(".oci"));
        Files.createDirectories(rcv);
        Files.writeString(home.resolve(".rcv/oracle_base"), rcv.getParent().toString());
        Path key = Files.writeString(home.resolve(".oci/key.pem"), "-----BEGIN PRIVATE KEY-----\nAA==\n-----END PRIVATE KEY-----\n");
        Path config = Files.writeString(home.resolve(".oci/config"), "[DEFAULT]\nuser=ocid1.user.oc1..aaaauser\nfingerprint=11:22\n"
                + "tenancy=ocid1.tenancy.oc1..aaaatenancy\nregion=us-ashburn-1\nkey_file=" + key + "\n");
        auth = "rcv configure authentication -method API_KEY -oci_config " + config + " -profile_name DEFAULT\n";
    }

    String shell(String lines) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                "-Duser.home=" + home, "-Doci.recovery.dir=" + cloud, "-Ddbtools.db.dir=" + dir.resolve("db"),
                "-Ddbtools.home=" + home.resolve("dbtools"), "-cp", System.getProperty("java.class.path"), Main.class.getName());
        pb.environment().put("HOME", home.toString());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        p.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    static String id(String out, String label) {
        Matcher m = Pattern.compile(Pattern.quote(label) + " (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** A protected database in the cloud stand-in and its local metadata under ORACLE_BASE. */
    void protectedDatabase() throws Exception {
        Files.createDirectories(cloud.resolve("protectedDatabases"));
        Files.writeString(cloud.resolve("protectedDatabases/" + PD + ".json"), "{\"id\":\"" + PD + "\",\"displayName\":\"orcl\","
                + "\"compartmentId\":\"ocid1.tenancy.oc1..aaaatenancy\",\"dbUniqueName\":\"orcl\",\"vpcUserName\":\"VPC_ORCL\","
                + "\"protectionPolicyId\":\"ocid1.recoveryservicepolicy.oc1..predefinedsilver\",\"lifecycleState\":\"Active\","
                + "\"health\":\"Protected\",\"isRedoLogsShipped\":false,\"metrics\":{\"unprotectedWindowInSeconds\":30.0,"
                + "\"retentionPeriodInDays\":35.0,\"minimumRecoveryNeededInDays\":1.0}}");
        Files.createDirectories(rcv.resolve("dbs/orcl"));
        Files.writeString(rcv.resolve("dbs/orcl/orcl.json"), "{\"version\":1,\"ocid\":\"" + PD + "\",\"vpcUserName\":\"VPC_ORCL\","
                + "\"recoveryServiceEndpoint\":\"https://recovery.us-ashburn-1.oci.oraclecloud.com\",\"walletLocation\":\""
                + rcv.resolve("dbs/orcl/wallet") + "\"}");
    }

    @Test
    void configureAndShowAuthentication() throws Exception {
        String out = shell(auth + "rcv show authentication\n");
        assertTrue(out.contains("configure authentication completed successfully."), out);
        assertTrue(out.contains("OCI API Authentication Method: API_KEY"), out);
        assertTrue(out.contains("OCI Config File: " + home.resolve(".oci/config")), out);
        assertTrue(out.contains("Profile Name: DEFAULT"), out);
        assertTrue(Files.isRegularFile(rcv.resolve("metadata/global_metadata.json")), out);
    }

    @Test
    void protectionPolicy() throws Exception {
        String out = shell(auth + "rcv add protection_policy -name p1 -retention_period 30\n"
                + "rcv show protection_policy -name p1\nrcv show protection_policy -name p1 -json\n");
        String id = id(out, "The protection policy ID is:");
        assertTrue(out.contains("Display Name:            p1"), out);
        assertTrue(out.contains("Backup Retention Period: 30 days"), out);
        assertTrue(out.contains("\"backupRetentionPeriodInDays\" : 30"), out);
        out = shell("rcv configure protection_policy -id " + id + " -retention_period 40\nrcv show protection_policy -id " + id + "\n"
                + "rcv remove protection_policy -id " + id + "\n");
        assertTrue(out.contains("configure protection_policy completed successfully."), out);
        assertTrue(out.contains("Backup Retention Period: 40 days"), out);
        assertTrue(out.contains("remove protection_policy completed successfully."), out);
        assertTrue(Files.readString(cloud.resolve("protectionPolicies/" + id + ".json")).contains("\"Deleted\""));
    }

    @Test
    void recoveryServiceSubnet() throws Exception {
        Files.createDirectories(cloud.resolve("subnets"));
        Files.writeString(cloud.resolve("subnets/" + SUBNET + ".json"), "{\"id\":\"" + SUBNET + "\",\"compartmentId\":"
                + "\"ocid1.tenancy.oc1..aaaatenancy\",\"vcnId\":\"ocid1.vcn.oc1.iad.aaaavcn1\",\"displayName\":\"sub1\"}");
        String out = shell(auth + "rcv add recovery_service_subnet -subnet_id " + SUBNET + " -name rss1\n"
                + "rcv show recovery_service_subnet -name rss1\n");
        String id = id(out, "The recovery service subnet ID is:");
        assertTrue(out.contains("VCN ID:                  ocid1.vcn.oc1.iad.aaaavcn1"), out);
        assertTrue(out.contains("Subnets:                 [" + SUBNET + "]"), out);
        out = shell("rcv configure recovery_service_subnet -id " + id + " -name rss1b\nrcv show recovery_service_subnet -id " + id + "\n"
                + "rcv remove recovery_service_subnet -id " + id + "\n");
        assertTrue(out.contains("configure recovery_service_subnet completed successfully."), out);
        assertTrue(out.contains("Display Name:            rss1b"), out);
        assertTrue(out.contains("remove recovery_service_subnet completed successfully."), out);
        assertTrue(Files.readString(cloud.resolve("recoveryServiceSubnets/" + id + ".json")).contains("\"Deleted\""));
    }

    @Test
    void showDatabase() throws Exception {
        protectedDatabase();
        String out = shell(auth + "rcv show database -id " + PD + " -endpoint https://recovery.us-ashburn-1.oci.oraclecloud.com\nrcv show database -db_unique_name orcl -json\n");
        assertTrue(out.contains("DB Unique Name:    orcl"), out);
        assertTrue(out.contains("Name:               Silver"), out);
        assertTrue(out.contains("Unprotected Window:        30.0 seconds"), out);
        assertTrue(out.contains("\"vpcUserName\" : \"VPC_ORCL\""), out);
    }

    @Test
    void configureAndRemoveLog() throws Exception {
        Files.createDirectories(rcv.resolve("log"));
        for (int i = 0; i < 12; i++) {
            Path log = Files.writeString(rcv.resolve("log/add_database.2026010" + (i % 9) + "." + (100000 + i) + ".log"), "x");
            Files.setLastModifiedTime(log, FileTime.fromMillis(1_700_000_000_000L + i * 1000L));
        }
        String out = shell("rcv configure log -log_level TRACE\nrcv remove log\n");
        assertTrue(out.contains("Set log level to: TRACE"), out);
        assertTrue(out.contains("remove log completed successfully."), out);
        try (var files = Files.list(rcv.resolve("log"))) {
            assertEquals(10, files.filter(f -> f.getFileName().toString().startsWith("add_database.")).count());
        }
        assertFalse(Files.exists(rcv.resolve("log/add_database.20260100.100000.log")));
    }

    @Test
    void showChecks() throws Exception {
        String out = shell("rcv show checks\nrcv show checks -group\n");
        assertTrue(out.contains("Below is a list of checks you can run:"), out);
        assertTrue(out.contains("\tarchive_log_mode"), out);
        assertTrue(out.contains("Below is a list of groups of checks you can run:"), out);
        assertTrue(out.contains("\tonboarding_prechecks"), out);
    }

    @Test
    void showTask() throws Exception {
        Files.createDirectories(rcv.resolve("dbs/orcl/log/tasks"));
        Files.writeString(rcv.resolve("dbs/orcl/log/tasks/task_42.log"), "l1\nl2\nRecovery Manager complete.\n");
        String out = shell("rcv show task\nrcv show task -task_id 42 -tail 2\nrcv show task -task_id 7\n");
        assertTrue(Pattern.compile("orcl +42 +\\S+ \\S+ .*task_42\\.log").matcher(out).find(), out);
        assertTrue(out.contains("l2\nRecovery Manager complete."), out);
        assertFalse(out.contains("l1\n"), out);
        assertTrue(out.contains("No log found for task 7."), out);
    }

    @Test
    void showAndRemoveSchedule() throws Exception {
        protectedDatabase();
        Files.createDirectories(home.resolve(".dbtools/schedules"));
        Files.writeString(home.resolve(".dbtools/schedules/scheduler.yaml"),
                "jobs:\n- name: orcl_rcv_remove_logs\n  cron: 0 0 0 1/1 * ?\n  payload: remove log\n");
        String out = shell("rcv remove schedule -job_type REMOVE_LOGS -local\n" + CONNECT + "rcv show schedule -db_unique_name orcl\n"
                + "rcv remove schedule -job_type REMOVE_LOGS -local\nrcv show schedule -db_unique_name orcl\n");
        assertTrue(out.contains("Error: RCV-00002: Missing option: This command requires a database connection."), out);
        assertTrue(out.contains("Name:                  orcl_rcv_remove_logs"), out);
        assertTrue(out.contains("Next execution time:"), out);
        assertTrue(out.contains("remove schedule completed successfully."), out);
        assertTrue(out.contains("No schedule found for this database."), out);
        assertFalse(Files.readString(home.resolve(".dbtools/schedules/scheduler.yaml")).contains("orcl_rcv_remove_logs"));
    }

    /** A bundle entry that cannot be written fails the fetch and names the entry. */
    @Test
    void fetchConfigReportsAFailedUnzip() throws Exception {
        protectedDatabase();
        Files.createDirectories(rcv.resolve("dbs/orcl/network/dbrsnames.ora.txt"));
        String out = shell(CONNECT + "rcv fetch config\n");
        assertTrue(out.contains("network/dbrsnames.ora.txt: Is a directory"), out);
    }

    /** The handler's own checks: a wrong verb/object pair, no connection, a user other than SYS/SYSBACKUP. */
    @Test
    void handlerChecks() throws Exception {
        String out = shell("rcv add task\nrcv run checks\nrcv configure database -password\n" + CONNECT + "rcv run checks\n");
        assertTrue(out.contains("Invalid command: rcv add task"), out);
        assertEquals(2, out.split("This command requires a database connection.", -1).length - 1, out);
        assertTrue(out.contains("rcv run checks must be run as SYS or SYSBACKUP."), out);
    }

    /** Jobs that stop at the workflow's own checks: no recovery-service engine, no Oracle home, no database login. */
    @Test
    void workflowChecks() throws Exception {
        protectedDatabase();
        String out = shell("rcv configure rman_env -db_unique_name orcl -oracle_sid ORCL\n"
                + "rcv add sysbackup_user -db_unique_name orcl -oracle_sid ORCL\nrcv backup database -db_unique_name orcl\n"
                + "rcv add database -recovery_service_subnets x\nrcv add schedule -job_type REMOVE_LOGS -local\n" + CONNECT
                + "rcv add schedule -job_type REMOVE_LOGS -interval 1 -local\n");
        assertTrue(out.contains("Error: RCV-00002: Missing option: This command requires a database connection."), out);
        assertTrue(out.contains("Error: RCV-03006: Failed to connect to the recovery service with alias orcl_DBRS"), out);
        assertTrue(Files.readString(rcv.resolve("dbs/orcl/rman_env/rman_env.sh")).contains("ORCL"));
        assertTrue(out.contains("Error: RCV-00002: Missing option: Option -ORACLE_HOME is required."), out);
        assertTrue(out.contains("Error: RCV-00002: Missing option: Failed to connect to the database."), out);
        assertTrue(out.contains("Error: RCV-00001: Invalid option: You must either login to a database as a user with sysbackup privilege"), out);
        assertTrue(out.contains("Error: RCV-00002: Missing option: Option -ORACLE_SID is required."), out);
    }

    /** Refusals of the cloud jobs: predefined policy, unknown resources, unknown profile. */
    @Test
    void cloudErrors() throws Exception {
        String out = shell(auth + "rcv configure protection_policy -id ocid1.recoveryservicepolicy.oc1..predefinedsilver -retention_period 40\n"
                + "rcv show protection_policy -id ocid1.recoveryservicepolicy.oc1..nope\n"
                + "rcv show database -id " + PD + " -endpoint https://recovery.us-ashburn-1.oci.oraclecloud.com\n"
                + "rcv add recovery_service_subnet -subnet_id ocid1.subnet.oc1.iad.nope\n"
                + auth.replace("DEFAULT", "NOPE"));
        assertTrue(out.contains("Error: RCV-00003: Protection policy Silver is predefined and cannot be changed."), out);
        assertTrue(out.contains("Http Status Code: 404. Error Code: NotAuthorizedOrNotFound."), out);
        assertTrue(out.contains("Error: RCV-00403: Failed to get protected database " + PD), out);
        assertTrue(out.contains("Failed to find VCN ID, please provide it using -VCN_ID"), out);
        assertTrue(out.contains("Error: RCV-00404: Failed to validate the OCI authentication: No profile named NOPE"), out);
    }

    /** The grammar's refusals, printed before any workflow runs. */
    @Test
    void parserErrors() throws Exception {
        String out = shell("rcv add protection_policy -name p2\nrcv configure log -log_level FOO\nrcv remove schedule\n");
        assertTrue(out.contains("Missing required option: RETENTION_PERIOD"), out);
        assertTrue(out.contains("Invalid value \"FOO\": expected INFO|TRACE"), out);
        assertTrue(out.contains("Missing required option: JOB_TYPE"), out);
        assertTrue(out.contains("For more information, type HELP RCV REMOVE SCHEDULE"), out);
        assertFalse(Files.exists(rcv.resolve("log")), out);
    }

    @Test
    void helpPage() throws Exception {
        String out = shell("help rcv\n");
        assertTrue(out.contains("RCV runs the Recovery Service agent"), out);
        assertTrue(out.contains("The number of days backups are kept"), out);
        assertTrue(out.contains("rcv show database -db_unique_name orcl"), out);
        assertFalse(out.contains("null"), out);
    }

    @Test
    void notProtectedNamesTheDatabase() throws Exception {
        String out = shell("rcv fetch config -db_unique_name nodb\nrcv show rman -db_unique_name nodb\n"
                + "rcv backup database -db_unique_name nodb\n");
        assertEquals(3, out.split("Database nodb is not protected by the recovery service.", -1).length - 1, out);
        String log = Files.readString(rcv.resolve("log/agent.log"));
        assertEquals(3, log.split("WARNING: Error: RCV-00300: Database nodb", -1).length - 1, log);
    }

    /** The service names the database in upper case: import checks the id kept under the lower-case name. */
    @Test
    void importChecksTheIdOfTheLowerCaseName() throws Exception {
        protectedDatabase();
        Path pd = cloud.resolve("protectedDatabases/" + PD + ".json");
        Files.writeString(pd, Files.readString(pd).replace("\"dbUniqueName\":\"orcl\"", "\"dbUniqueName\":\"ORCL\""));
        Path metadata = rcv.resolve("dbs/orcl/orcl.json");
        Files.writeString(metadata, Files.readString(metadata).replace(PD, PD + "2"));
        String out = shell(auth + "rcv import database -id " + PD + " -endpoint https://recovery.us-ashburn-1.oci.oraclecloud.com\n");
        assertTrue(out.contains("Error: RCV-00006: The protected database id " + PD + "2 in " + metadata), out);
        assertFalse(Files.exists(rcv.resolve("dbs/ORCL")), out);
    }

    @Test
    void failedSetupIsReportedAndTheShellGoesOn() throws Exception {
        Files.delete(home.resolve(".rcv/oracle_base"));
        String out = shell("rcv configure authentication\nprompt still here\nrcv configure authentication\n");
        assertEquals(2, out.split("RCV-00312: rcv: no Oracle home or Oracle base found.", -1).length - 1, out);
        assertTrue(out.contains("still here"), out);
    }
}
