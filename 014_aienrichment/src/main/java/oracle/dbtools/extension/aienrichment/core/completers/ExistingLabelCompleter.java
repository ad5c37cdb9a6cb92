/*
 * Supplies existing labels of one database object as completion candidates, read with a query
 * looked up by name in the shared XML query set. The object's NAME and TYPE come from the options
 * map parsed from the command, and the typed prefix narrows the rows afterwards.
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
import oracle.dbtools.extension.aienrichment.util.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class ExistingLabelCompleter implements SemanticCompleter {
    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap){
        List<CompletionItem> ret = new LinkedList<>();
        Connection conn = ctx.getCurrentConnection();

        try (PreparedStatement stmt = getPreparedStatement(conn, transformedOptionsMap)) {

            // NAME and TYPE are read without a presence check, so the caller must supply both;
            // TYPE has its single quotes removed, so 'TABLE COLUMN' binds as TABLE COLUMN.
            stmt.setString(1, transformedOptionsMap.get("NAME").toString().toUpperCase());
            stmt.setString(2,transformedOptionsMap.get("TYPE").toString().replaceAll("'", "").toUpperCase());
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String label = rs.getString(1);
                ret.add(new CompletionItem(label));
            }
        } catch (SQLException e) {
            return ret;
        }

        //  Remove the completions that don't start with the prefix.
        ret.removeIf(item -> !item.entry.toUpperCase().startsWith(prefix.toUpperCase()));
        return ret;
    }

    private PreparedStatement getPreparedStatement(Connection connection, Map<String, Object> transformedOptionsMap) throws SQLException {
        String query = QueryUtils.getXMLQueries().getQuery("getExistingLabels", connection).getSql();
        return connection.prepareStatement(query);
    }

}
