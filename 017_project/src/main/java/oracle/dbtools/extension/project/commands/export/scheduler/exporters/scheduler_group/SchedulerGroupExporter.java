/*
 * Builds a PL/SQL block that recreates one scheduler group. It reads the group's type, comments
 * and enabled flag from the group dictionary view, then the member names from the group-members
 * view, and joins both into one DBMS_SCHEDULER.create_group call. Both queries pass through
 * DictionaryViews.translate before they run. The group name in the script is schema-qualified only
 * when emitSchema is set, and an enable call is added only when the stored enabled value equals
 * true, ignoring case.
 */
package oracle.dbtools.extension.project.commands.export.scheduler.exporters.scheduler_group;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.extension.project.commands.export.scheduler.SchedulerObjectExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.utils.SchedulerExportUtils;

public class SchedulerGroupExporter implements SchedulerObjectExporter {

    private final DictionaryViews dictViews;
    private final Connection conn;
    private final String objectName;
    private final String objectOwner;
    private final boolean emitSchema;

    public SchedulerGroupExporter(DictionaryViews dictViews, Connection conn, String objectName, String objectOwner, boolean emitSchema) {
        this.dictViews = dictViews;
        this.conn = conn;
        this.objectName = objectName;
        this.objectOwner = objectOwner;
        this.emitSchema = emitSchema;
    }

    @Override
    public String getObjectDDL() throws SQLException {
        // The same quoted name is used for group_name and for the optional enable call, so both
        // statements refer to one object.
        String effectiveObjectName = SchedulerExportUtils.getEffectiveObjectName(emitSchema, objectName, objectOwner);
        String ret = "BEGIN\n"
                + "   DBMS_SCHEDULER.create_group (\n"
                + "       group_name => '" + effectiveObjectName + "'\n";
        // Stays empty when the first query returns no row, so no enable call is written in that
        // case.
        String enabledState = "";
        String column, value;
        // Single quotes are doubled so the names stay inside the SQL literals
        String ownerLiteral = String.valueOf(objectOwner).replace("'", "''");
        String nameLiteral = String.valueOf(objectName).replace("'", "''");
        String query = "SELECT * \n"
                + "FROM dba_scheduler_groups \n"
                + "WHERE owner = '" + ownerLiteral + "' \n"
                + "AND GROUP_NAME = '" + nameLiteral + "'\n";
        query = dictViews.translate(query);
        try (Statement stmt = this.conn.createStatement();
             ResultSet rs = stmt.executeQuery(query);) {
            // Each returned row appends its own group_type and comments lines. A null column is
            // written as the bare word null, because Java string concatenation turns a null String
            // into that text, which SQL reads as a NULL argument.
            while (rs.next()) {
                column = "group_type";
                value = rs.getString(column);
                if (value != null) {
                    value = "'" + value + "'";
                }
                ret += "      ," + column + " => " + value + "\n";
                column = "comments";
                value = rs.getString(column);
                if (value != null) {
                    // Quotes inside the comment text are doubled, so it's becomes 'it''s'.
                    value = "'" + value.replace("'", "''") + "'";
                }
                ret += "      ," + column + " => " + value + "\n";
                column = "enabled";
                enabledState = rs.getString(column);
            }
        }
        // All members go into one quoted literal, joined by commas with no spaces. Rows J1 and J2
        // give member => 'J1,J2', and no rows give member => ''.
        ret += "      ,member => '";
        query = "SELECT * \n"
                + "FROM dba_scheduler_group_members \n"
                + "WHERE owner = '" + ownerLiteral + "' \n"
                + "AND GROUP_NAME = '" + nameLiteral + "'\n";
        query = dictViews.translate(query);
        try (Statement stmt = this.conn.createStatement();
             ResultSet rs = stmt.executeQuery(query);) {
            int i = 0;

            while (rs.next()) {
                column = "member_name";
                value = rs.getString(column);
                // i counts the names already written, so a comma goes before every name except the
                // first.
                if (0 < i++) {
                    ret += ",";
                }
                ret += value;
            }
        }
        ret += "'";
        ret += ");\n";
        // The enable call sits inside the same BEGIN block after create_group, so the group
        // already exists when it is enabled.
        if (enabledState.equalsIgnoreCase("true")) {
            ret += SchedulerExportUtils.enableObject(effectiveObjectName);
        }
        // The slash on its own line ends the PL/SQL block for script runners.
        ret += "END;\n"
                + "/\n";
        return ret;
    }
}
