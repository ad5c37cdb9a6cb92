/*
 * Runs the shell in-process on scripted input and checks its captured output for the statement
 * text or message each command should produce. `run` puts several commands into one session with a
 * marker prompt after each, then splits the output on that marker so each slice can be matched to
 * its command. A temp directory shared by the whole class holds the shell's home and db
 * directories, the option files and the certificate files. The wallet test builds its PKCS12 file
 * by running the JDK's keytool as a child process.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * The blockchain_table, immutable_table and certificate jobs through the shell's start. The
 * database stand-in has neither the packages nor the views, so each job ends at the database's
 * error on the statement the code built.
 */
class BlockchainTest {

    /**
     * Passed as the shell's command-line argument in each session; the last check in optionChecks
     * leaves it out to get the not-connected message.
     */
    static final String URL = "hr/hr@//localhost:1521/bctest";

    /**
     * Begins with a space so it can be appended straight after a subcommand; it gives the row by
     * position rather than by key columns.
     */
    static final String ROW = " -table_name bank_ledger -instance_id 1 -chain_id 0 -sequence_id 1";

    /**
     * Static so that one directory serves the whole class and `home()` can use it before any test
     * runs.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        // Set once, before any test starts the shell, so both properties point under the temp
        // directory.
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    /**
     * The lines go in as UTF-8 bytes and the captured output is decoded the same way; `args` reach
     * `Main.run` unchanged.
     */
    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs each job (command, expected text) in one session, a prompt line between jobs. */
    static void run(String[][] jobs) throws Exception {
        StringBuilder in = new StringBuilder();
        for (String[] job : jobs) {
            // The prompt after each command makes the shell print the marker once that command's
            // output is done.
            in.append(job[0]).append("\nprompt =====\n");
        }
        // Limit -1 keeps the trailing empty slice, so n jobs give n markers and n+1 parts; with 3
        // jobs, parts has length 4 and parts[3] is whatever follows the last marker.
        String[] parts = shell(in.toString(), URL).split("=====\n", -1);
        // A different count means a marker went missing or appeared extra, for example if the
        // session ended early; the message shows the whole output rejoined.
        assertEquals(jobs.length + 1, parts.length, String.join("=====\n", parts));
        for (int i = 0; i < jobs.length; i++) {
            // Slice i holds everything printed since the previous marker, so the first slice also
            // carries any session start-up text.
            assertTrue(parts[i].contains(jobs[i][1]), jobs[i][0] + "\n" + parts[i]);
        }
    }

    @Test
    void blockchainTableJobs() throws Exception {
        // Each expected string is a fragment of the SQL or PL/SQL the command built; the second
        // get_bytes_for_row_hash gives key columns instead of ROW and expects the dynamic lookup
        // of the row position.
        run(new String[][] {
            {"bl desc -table_name bank_ledger", "from ALL_BLOCKCHAIN_TABLES"},
            {"bl verify_table", "DBMS_BLOCKCHAIN_TABLE.VERIFY_TABLE_BLOCKCHAIN("},
            {"bl verify_rows -table_name bank_ledger", "DBMS_BLOCKCHAIN_TABLE.VERIFY_ROWS("},
            {"bl verify_user_chains -table_name bank_ledger -user_chain uc1", "user_chain => l_user_chain"},
            {"bl get_bytes_for_row_hash" + ROW, "DBMS_BLOCKCHAIN_TABLE.GET_BYTES_FOR_ROW_HASH("},
            {"bl get_bytes_for_row_hash -table_name bank_ledger -keycol1_name id -keycol1_value 7", "EXECUTE IMMEDIATE l_sql INTO l_inst, l_chain, l_seq"},
            {"bl get_bytes_for_row_signature" + ROW + " -row_data_file " + dir.resolve("rd.bin"), "DBMS_BLOCKCHAIN_TABLE.GET_BYTES_FOR_ROW_SIGNATURE("},
            {"bl get_digest -table_name bank_ledger -digest_file " + dir.resolve("d.bin"), "DBMS_BLOCKCHAIN_TABLE.GET_BLOCKCHAIN_DIGEST("},
            {"bl get_signed_digest -table_name bank_ledger -signed_digest_file " + dir.resolve("sd.bin"), "DBMS_BLOCKCHAIN_TABLE.GET_SIGNED_BLOCKCHAIN_DIGEST("},
            {"bl sign_row" + ROW + " -cert_guid ABCD -algorithm RSA_SHA2_512 -signature 0A0B", "DBMS_BLOCKCHAIN_TABLE.SIGN_ROW("},
            {"bl sign_row_with_countersignature" + ROW + " -cert_guid ABCD -algorithm RSA_SHA2_512 -signature 0A0B", "DBMS_BLOCKCHAIN_TABLE.COUNTERSIGN_ROW("},
            {"bl countersign_row" + ROW, "countersign_content_version => 'CS_V1'"},
            {"bl delete_expired_rows -table_name bank_ledger", "DBMS_BLOCKCHAIN_TABLE.DELETE_EXPIRED_ROWS("},
            {"bl add_interval_partitioning -table_name bank_ledger -interval_number 1 -interval_frequency YEAR", "DBMS_BLOCKCHAIN_TABLE.ADD_INTERVAL_PARTITIONING("},
        });
    }

    @Test
    void immutableTableJobs() throws Exception {
        // Uses both the short name `im` and the full `immutable_table` for the same command.
        run(new String[][] {
            {"im desc -table_name trade_ledger", "from ALL_IMMUTABLE_TABLES"},
            {"immutable_table delete_expired_rows -table_name trade_ledger -before_timestamp 2024-01-01", "DBMS_IMMUTABLE_TABLE.DELETE_EXPIRED_ROWS("},
            {"im add_interval_partitioning -table_name trade_ledger -interval_number 1 -interval_frequency MONTH", "DBMS_IMMUTABLE_TABLE.ADD_INTERVAL_PARTITIONING("},
        });
    }

    @Test
    void certificateJobs() throws Exception {
        // The command only reads these bytes from the file; the test checks the statement it
        // builds, not the content.
        Path cert = Files.write(dir.resolve("cert.der"), new byte[] {0x30, 0x03, 0x02, 0x01, 0x01});
        run(new String[][] {
            {"certificate add -cert_file " + cert, "DBMS_USER_CERTS.ADD_CERTIFICATE(cert_file => l_cert, cert_id => l_id)"},
            {"certificate add_copy -cert_file " + cert + " -cert_guid ABCD -username SCOTT", "cert_id => HEXTORAW(?), username => ?"},
            {"certificate drop -cert_guid ABCD", "DBMS_USER_CERTS.DROP_CERTIFICATE("},
            {"certificate list", "from USER_CERTIFICATES"},
        });
    }

    /**
     * The JDK's own keytool is used from `java.home`; stderr is merged into stdout and all of it
     * is read before `waitFor`, so a full pipe cannot stall the child, and any nonzero exit fails
     * with that output.
     */
    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    @Test
    void certificateAddFromWalletWithOneCertificate() throws Exception {
        Path wallet = Files.createDirectories(dir.resolve("wallet"));
        Path keys = dir.resolve("keys.p12");
        Path der = dir.resolve("one.der");
        // Makes a key pair in a keystore, exports its certificate, then imports that certificate
        // alone into the wallet's ewallet.p12, so the wallet holds exactly one certificate.
        keytool("-genkeypair", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=bc", "-validity", "30",
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "secret1");
        keytool("-exportcert", "-alias", "k", "-keystore", keys.toString(), "-storetype", "PKCS12",
                "-storepass", "secret1", "-file", der.toString());
        keytool("-importcert", "-noprompt", "-alias", "one", "-file", der.toString(),
                "-keystore", wallet.resolve("ewallet.p12").toString(), "-storetype", "PKCS12", "-storepass", "secret1");
        // Loading from the wallet must end in the same ADD_CERTIFICATE call that -cert_file gives.
        run(new String[][] {
            {"certificate add -wallet_path " + wallet + " -wallet_password secret1", "DBMS_USER_CERTS.ADD_CERTIFICATE(cert_file => l_cert, cert_id => l_id)"},
        });
    }

    @Test
    void optionChecks() throws Exception {
        // Uses one session with no markers, because only the presence of each message anywhere in
        // the output is checked; each line omits a required option or gives a bad value or an
        // unknown subcommand.
        String out = shell("bl get_bytes_for_row_hash -table_name bank_ledger\n"
                + "bl get_signed_digest -table_name bank_ledger\n"
                + "bl sign_row" + ROW + " -cert_guid ABCD -algorithm RSA_SHA2_512\n"
                + "bl sign_row" + ROW + " -cert_guid ABCD -algorithm BOGUS -signature 0A0B\n"
                + "certificate add\n"
                + "certificate add -cert_file " + dir.resolve("nosuch.der") + "\n"
                + "bl foo\n", URL);
        assertTrue(out.contains("Give either the row position ('instance_id', 'chain_id', 'sequence_id') or the key columns"), out);
        assertTrue(out.contains("Missing required option 'signed_digest' or 'signed_digest_file'."), out);
        assertTrue(out.contains("Missing required option 'signature_file' or 'signature' or 'private_key_for_signature' or 'wallet_path'."), out);
        assertTrue(out.contains("Invalid algorithm BOGUS"), out);
        assertTrue(out.contains("Missing required option 'cert_file' or 'wallet_path'."), out);
        assertTrue(out.contains("given for option 'cert_file' cannot be read or written."), out);
        assertTrue(out.contains("blockchain_table requires a subcommand"), out);
        // Runs a separate session with no argument, so the shell has no connection.
        assertTrue(shell("bl verify_table\n").contains("Not connected to a database."));
    }
}
