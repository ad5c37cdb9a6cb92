/*
 * These tests run VAULT commands against a VaultServer started in the same test and stopped in
 * finally. The shell runs in a child JVM with the same java.home and classpath, with VAULT_ADDR,
 * VAULT_TOKEN and HOME set in that child's environment. The helper writes all commands to the
 * child's standard input, closes it, and returns the standard output. Assertions then check store,
 * list, connect, delete, auto store and the missing-token message, and read one stored entry back
 * from the server.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.vault.VaultServer;

/** VAULT jobs: the shell runs in a child process whose environment points VAULT_ADDR at the stand-in server. */
class VaultTest {

    /**
     * An instance field, so each test gets its own temporary folder.
     */
    @TempDir
    Path dir;

    String shell(String lines, String addr, String token) throws Exception {
        // Main is started in a new JVM because the vault settings come from environment variables,
        // which cannot be changed in the running test JVM.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                "-Ddbtools.home=" + dir.resolve("home"), "-Ddbtools.db.dir=" + dir.resolve("db"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName());
        pb.environment().put("VAULT_ADDR", addr);
        // Removed first so a token inherited from the parent environment cannot reach the child; a
        // null token then tests the missing-token case.
        pb.environment().remove("VAULT_TOKEN");
        if (token != null) {
            pb.environment().put("VAULT_TOKEN", token);
        }
        // HOME points to the temporary folder, so no ~/.vault-token from the real home is found.
        pb.environment().put("HOME", dir.toString());
        // Only standard output is checked, so error output is thrown away.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        p.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        // Closing the input gives the child end of input, which ends its session.
        p.getOutputStream().close();
        // All output is read before waitFor, so the child is not blocked by a full output pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void storeListConnectDelete() throws Exception {
        VaultServer server = VaultServer.start(0, "t0ken");
        try {
            String addr = server.getAddress();
            String out = shell("connect scott/tiger@//localhost:1521/v1\nvault store db/v1\nvault list\ndisconnect\n"
                    + "connect db/v1\nselect 'from vault' from dual;\nvault delete db/v1\nvault list\nvault auto_store on\nvault config\n"
                    + "connect scott/tiger@//localhost:1521/v2\n",
                    addr, "t0ken");
            assertTrue(out.contains("Connection stored in the vault at"), out);
            assertTrue(out.contains("db/v1"), out);
            assertTrue(out.contains("from vault"), out);
            assertTrue(out.contains("Vault entry deleted."), out);
            assertTrue(out.contains("No connections found."), out);
            assertTrue(out.contains("Vault auto store set to true"), out);
            // auto_store keeps the connection the connect made, under its service and user
            Matcher m = Pattern.compile("(?i)vault at " + Pattern.quote(addr) + "/v1/(cubbyhole/v2/scott)\\s").matcher(out);
            assertTrue(m.find(), out);
            // The entry kept at that path must hold a jdbc.url ending in the v2 connect string.
            assertTrue(String.valueOf(server.get(m.group(1)).get("jdbc.url")).endsWith("//localhost:1521/v2"), out);
            // Without a token, the child must print the setup message.
            assertTrue(shell("vault list\n", addr, null).contains("VAULT_ADDR and VAULT_TOKEN (or ~/.vault-token) must be set"));
        } finally {
            server.stop();
        }
    }

    @Test
    void listFindsNamesStartingWithTheFilter() throws Exception {
        VaultServer server = VaultServer.start(0, "t0ken");
        try {
            // LIST with the filter team must show team/a on a tab-indented line.
            String out = shell("connect scott/tiger@//localhost:1521/v3\nvault store team/a\nvault list team\n", server.getAddress(), "t0ken");
            assertTrue(out.contains("\tteam/a\n"), out);
        } finally {
            server.stop();
        }
    }
}
