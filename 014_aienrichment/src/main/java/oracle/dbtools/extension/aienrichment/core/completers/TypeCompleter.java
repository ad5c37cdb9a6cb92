/*
 * Offers object types as completion candidates from queries against the current user's objects.
 * With a NAME option the choices narrow to the types of objects with that name, and a dotted NAME
 * yields only the column type; without NAME every type that has at least one eligible object is
 * listed. The typed prefix is not applied, so every row is returned.
 */
package oracle.dbtools.extension.aienrichment.core.completers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class TypeCompleter implements SemanticCompleter {
    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap){
        List<CompletionItem> ret = new LinkedList<>();
        Connection conn = ctx.getCurrentConnection();

        // If user already typed a qualified name like SCHEMA.TABLE... or TABLE.COLUMN..., we can safely offer TABLE COLUMN only
        if (transformedOptionsMap.containsKey("NAME")) {
            String name = String.valueOf(transformedOptionsMap.get("NAME")).trim();
            // Strip quotes only when quoted at both ends
            if ((name.startsWith("\"") && name.endsWith("\"")) || (name.startsWith("'") && name.endsWith("'"))) {
                name = name.substring(1, name.length() - 1);
            }
            if (name.contains(".")) {
                // The column type is offered as 'TABLE COLUMN' in single quotes; the other
                // completers remove those quotes when they read TYPE back.
                ret.add(new CompletionItem("'TABLE COLUMN'"));
                return ret;
            }
        }

        try (PreparedStatement stmt = getPreparedStatement(conn, transformedOptionsMap)) {
            if(transformedOptionsMap.containsKey("NAME")) {
                // This binds parameter 1 again with the same value getPreparedStatement already
                // set.
                stmt.setString(1, transformedOptionsMap.get("NAME").toString().toUpperCase());
            }

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // A TABLE COLUMN row from the union is swapped for the quoted form, so both code
                // paths offer the same text.
                if(rs.getString(1).equalsIgnoreCase("TABLE COLUMN")) {
                    ret.add(new CompletionItem("'TABLE COLUMN'"));
                    continue;
                }
                ret.add(new CompletionItem(rs.getString(1)));
            }
        } catch (SQLException e) {
            return ret;
        }

        return ret;
    }

    /**
     * Builds one of two fixed SQL texts. With NAME, the first half of the union lists distinct
     * types of objects whose uppercased name equals NAME, excluding indexes, METADATA-prefixed
     * names and the listed annotation objects, and the second half adds TABLE COLUMN when a
     * non-excluded table of that name has columns. Without NAME, each type with at least one
     * non-excluded object is listed, plus TABLE COLUMN if any non-excluded table has columns.
     */
    private PreparedStatement getPreparedStatement(Connection connection, Map<String, Object> transformedOptionsMap) throws SQLException {

        String query;
        if(transformedOptionsMap.containsKey("NAME")) {
            query = "SELECT DISTINCT OBJECT_TYPE " +
                    "FROM USER_OBJECTS " +
                    "WHERE UPPER(OBJECT_NAME) = ? " +
                    "AND OBJECT_TYPE NOT IN ('INDEX') " +
                    "AND OBJECT_NAME NOT LIKE 'METADATA%' " +
                    "AND object_name NOT IN ('ANNOTATIONS_USAGE$', 'GROUP_ID_SEQ', 'ANNOTATIONS_GROUPS$', 'UC_GROUP_MEMBER', 'ANNOTATIONS_GROUP_MEMBERS$', 'UNIQUE_GROUP_MEMBER', 'ANNOTATIONS_PREBUILT$', 'UNIQUE_PREBUILT_ANNOTATIONS', 'PRVT_ANNOTATIONS_INTERNAL') " +
                    "UNION " +
                    "SELECT 'TABLE COLUMN' " +
                    "FROM USER_TAB_COLUMNS " +
                    "WHERE UPPER(TABLE_NAME) = ? " +
                    "AND TABLE_NAME NOT IN ('ANNOTATIONS_USAGE$', 'ANNOTATIONS_GROUPS$', 'ANNOTATIONS_GROUP_MEMBERS$', 'ANNOTATIONS_PREBUILT$')";
        } else {
            query = "SELECT DISTINCT OBJECT_TYPE " +
                    "FROM USER_OBJECTS u " +
                    "WHERE EXISTS(" +
                    "SELECT 1 " +
                    "FROM USER_OBJECTS u2 " +
                    "WHERE u2.object_type = u.object_type " +
                    "AND (u2.object_name NOT LIKE 'METADATA%' AND u2.object_name NOT IN ('ANNOTATIONS_USAGE$', 'GROUP_ID_SEQ', 'ANNOTATIONS_GROUPS$', 'UC_GROUP_MEMBER', 'ANNOTATIONS_GROUP_MEMBERS$', 'UNIQUE_GROUP_MEMBER', 'ANNOTATIONS_PREBUILT$', 'UNIQUE_PREBUILT_ANNOTATIONS', 'PRVT_ANNOTATIONS_INTERNAL') AND u2.object_type NOT IN ('INDEX'))" +
                    ") " +
                    "UNION " +
                    "SELECT 'TABLE COLUMN' " +
                    "FROM DUAL " +
                    "WHERE EXISTS (" +
                    "SELECT 1 " +
                    "FROM USER_TAB_COLUMNS " +
                    "WHERE TABLE_NAME NOT IN ('ANNOTATIONS_USAGE$', 'ANNOTATIONS_GROUPS$', 'ANNOTATIONS_GROUP_MEMBERS$', 'ANNOTATIONS_PREBUILT$')" +
                    ")";

        }
        PreparedStatement stmt = connection.prepareStatement(query);
        // Both placeholders take the same uppercased NAME, one for each half of the union.
        if(transformedOptionsMap.containsKey("NAME")) {
            stmt.setString(1, transformedOptionsMap.get("NAME").toString().toUpperCase());
            stmt.setString(2, transformedOptionsMap.get("NAME").toString().toUpperCase());
        }
        return stmt;
    }
}
