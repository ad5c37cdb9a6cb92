/*
 * Runs DG commands through Main.run against a database without a broker and checks the printed
 * text. each joins the commands with prompt ===== lines and splits the output on them, so parts[i]
 * holds the output of lines[i]. Sessions connect either as a plain user, which the privilege check
 * stops, or as SYSDBA, which reaches the broker calls. removeConfiguration is bound as a database
 * alias so the remove command's argument lands in PRESERVED. brokerAnswerInPieces drives
 * DgDBUtils.doControl through proxy JDBC objects instead.
 */
package oracle.dbtools.sqlcl.commands.dg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/**
 * The DG jobs through the shell's start. The database stand-in has no broker: a plain user stops
 * at the privilege check, a SYSDBA user at the broker's answers (no configuration, no member).
 */
public class DgTest {


    @TempDir
    static Path dir;

    @BeforeAll
    static void home() {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
    }

    static String shell(String lines, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), out, args);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the lines in one session, a prompt line after each, and returns each line's output. */
    static String[] each(String[] lines, String... args) throws Exception {
        // Split with limit -1 keeps the empty string after the final marker, so a run that printed
        // every marker gives exactly lines.length + 1 parts; a missing or extra marker fails the
        // count check.
        String[] parts = shell(String.join("\nprompt =====\n", lines) + "\nprompt =====\n", args).split("=====\n", -1);
        assertEquals(lines.length + 1, parts.length, String.join("=====\n", parts));
        return parts;
    }

    @Test
    void jobsWithoutTheBroker() throws Exception {
        String out = shell("dg\ndg help\ndg set debug on\ndg set debug off\ndg show configuration\n");
        assertTrue(out.startsWith("Usage: DG <command>\n  DG SHOW CONFIGURATION"), out);
        assertTrue(out.contains("DG runs Data Guard broker commands on the current connection"), out);
        assertTrue(out.contains("DG Debug mode is turned on\nDG Debug mode is turned off"), out);
        assertTrue(out.contains("Unable to connect to the database."), out);
    }

    @Test
    void everyFormReachesThePrivilegeCheck() throws Exception {
        String[] forms = {
            "dg show configuration", "dg show configuration verbose", "dg show database boston",
            "dg show database verbose boston", "dg show all members LogXptMode",
            "dg add database boston as connect identifier is boston_ci",
            "dg create configuration cfg as primary database is chicago connect identifier is chicago_ci",
            "dg enable configuration", "dg disable fast_start failover", "dg enable database boston",
            "dg remove database boston", "dg edit database boston set property LogXptMode=SYNC",
            "dg edit database boston sync spfile", "dg reinstate database boston",
            "dg switchover to boston wait 10", "dg validate database boston spfile"};
        // Each part must end with the privilege message, so every listed form gets past parsing
        // for a non-SYSDBA user.
        String[] parts = each(forms, "scott/tiger@//localhost:1521/dguser");
        for (int i = 0; i < forms.length; i++) {
            assertTrue(parts[i].endsWith("The DG command needs the SYSDG or SYSDBA privilege.\n"), forms[i] + "\n" + parts[i]);
        }
        // Without TO, switchover prints usage even though no connection is given.
        assertTrue(shell("dg switchover boston\n").startsWith("Usage: DG <command>"));
    }

    @Test
    void sysdbaReachesTheBroker() throws Exception {
        String[] parts = each(new String[] {"connect sys/pw@//localhost:1521/dgsys as sysdba", "dg show configuration",
                "dg validate database boston spfile", "dg show database boston", "dg switchover to boston", "dg failover to boston"});
        // Part 0 is the connect; parts 1 to 3 meet the empty broker state, while the role changes
        // in parts 4 and 5 get the broker's error code back.
        for (int i = 1; i <= 3; i++) {
            assertTrue(parts[i].contains("No Data Guard broker configuration exists."), parts[i]);
        }
        for (int i = 4; i <= 5; i++) {
            assertTrue(parts[i].contains("Error: ORA-16596"), parts[i]);
        }
        // No part falls back to usage, so every form here parsed.
        assertFalse(String.join("", parts).contains("Usage:"));
    }

    /**
     * Static because the database calls the static method below outside any test instance; it
     * records each argument in call order.
     */
    static final List<Integer> PRESERVED = new ArrayList<>();

    /** The broker's remove_configuration, served by H2 in the test's database. */
    public static int removeConfiguration(int preserveDestinations) {
        PRESERVED.add(preserveDestinations);
        return 0;
    }

    @Test
    void removeConfigurationPassesPreserveDestinations() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/dgrm", "sys", "pw");
                Statement st = c.createStatement()) {
            st.execute("create schema dbms_drs");
            // Binds the package procedure name to removeConfiguration, so the command's call runs
            // this method in the test's JVM.
            st.execute("create alias dbms_drs.remove_configuration for '" + DgTest.class.getName() + ".removeConfiguration'");
        }
        String[] parts = each(new String[] {"connect sys/pw@//localhost:1521/dgrm as sysdba", "dg remove configuration",
                "dg remove configuration preserve destination", "dg remove configuration preserve destinations"});
        for (int i = 1; i <= 3; i++) {
            assertEquals("Removed.\n", parts[i], parts[i]);
        }
        // Plain remove passes 0, and both the singular and plural preserve spellings pass 1.
        assertEquals(List.of(0, 1, 1), PRESERVED);
    }

    @Test
    void brokerAnswerInPieces() {
        // A one-element array lets the lambdas change the current piece number.
        int[] piece = {0};
        // the broker hands back request id 7 with the first piece and 0 with the second, the last one
        CallableStatement call = (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CallableStatement.class}, (p, m, a) -> switch (m.getName()) {
                    // Parameter 4 carries the piece number the caller asks for; the fake stores it
                    // and answers later calls from it.
                    case "setInt" -> (int) a[0] == 4 ? piece[0] = (int) a[1] : null;
                    // Asking for a piece beyond 3 throws.
                    case "executeUpdate" -> { if (piece[0] > 3) throw new SQLException("no such request"); yield 0; }
                    case "getString" -> "<p" + piece[0] + "/>";
                    // Pieces 0 and 1 return id 7 and piece 2 returns 0, so reading piece 1 then
                    // piece 2 yields "<p1/><p2/>".
                    case "getInt" -> piece[0] < 2 ? 7 : 0;
                    default -> null;
                });
        Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (p, m, a) -> switch (m.getName()) {
                    case "prepareCall" -> call;
                    // hashCode and equals are answered by identity because returning the default
                    // null for an int or boolean result would throw NullPointerException when
                    // unboxed.
                    case "hashCode" -> System.identityHashCode(p);
                    case "equals" -> p == a[0];
                    default -> null;
                });
        assertEquals("<p1/><p2/>", DgDBUtils.doControl(conn, "<DO_CONTROL/>", null));
    }
}
