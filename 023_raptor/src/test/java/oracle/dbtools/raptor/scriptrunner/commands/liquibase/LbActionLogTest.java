/*
 * Runs one shell session that updates, lists history, rolls back the last changeset and updates
 * again, then reads the action log table to check that each applied or rolled-back statement was
 * recorded in order.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.Main;

/** lb update, history and rollback-count on the database stand-in: each change applied and logged in the action log. */
class LbActionLogTest {

    @TempDir
    static Path dir;

    @Test
    void updateRecordsRollbackAndUpdateAgain() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        // The shared two-changeset changelog gets a third changeset before its closing tag: an
        // insert whose rollback is a delete, so the rollback also writes a statement of its own to
        // the log.
        Files.writeString(dir.resolve("three.xml"), LbDatabaseTest.CHANGELOG.replace("</databaseChangeLog>",
                "  <changeSet id=\"3\" author=\"tester\">\n    <sql>insert into lb_people (id, name) values (1, 'ann')</sql>\n"
                + "    <rollback>delete from lb_people where id = 1</rollback>\n  </changeSet>\n</databaseChangeLog>"));
        // Starts with a space and ends with a newline, so when appended to a command it also ends
        // that shell line; lb history takes no changelog and needs none.
        String log = " -changelog-file three.xml -search-path " + dir + "\n";
        String lines = "lb update" + log + "lb history\nlb rollback-count -count 1" + log + "select count(*) ann from lb_people;\n"
                + "lb update" + log + "select sequence || ':' || sql logged from databasechangelog_actions order by sequence;\n";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), buf, "scott/tiger@//localhost:1521/actions");
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Running Changeset: three.xml::2::tester"), out);
        assertTrue(out.matches("(?s).*\\| three.xml +\\| tester +\\| 3 .*"), out);
        assertTrue(out.contains("Rolling Back Changeset: three.xml::3::tester"), out);
        // Rolling back changeset 3 ran its delete, so the count printed under the ANN heading is
        // 0.
        assertTrue(out.matches("(?s).*ANN\\s*\\n-+\\s*\\n\\s*0\\s*\\n.*"), out);
        // Sequences 0, 1 and 2 hold, in that order, the first insert, the rollback's delete and
        // the insert that the second update runs again.
        assertTrue(out.contains("0:insert into lb_people (id, name) values (1, 'ann')\n1:delete from lb_people where id = 1\n"
                + "2:insert into lb_people (id, name) values (1, 'ann')"), out);
    }
}
