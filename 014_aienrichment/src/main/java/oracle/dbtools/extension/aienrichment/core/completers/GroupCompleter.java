/*
 * Supplies group names as completion candidates: it runs the named all-groups query from the XML
 * query set on the current connection, takes the first column of each row and keeps the names that
 * start with the typed prefix.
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

public class GroupCompleter implements SemanticCompleter {
    @Override
    public  List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap){
        List<CompletionItem> ret = new LinkedList<>();

        Connection conn = ctx.getCurrentConnection();
        try (PreparedStatement stmt = getPreparedStatement(conn)){

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String group_name = rs.getString(1);
                ret.add(new CompletionItem(group_name));
            }
        } catch (SQLException e) {
            return ret;
        }

        //  Remove the completions that don't start with the prefix.
        ret.removeIf(item -> !item.entry.toUpperCase().startsWith(prefix.toUpperCase()));
        return ret;
    }

    private PreparedStatement getPreparedStatement(Connection connection) throws SQLException {
        String query = QueryUtils.getXMLQueries().getQuery("getAllGroupsQuery", connection).getSql();
        return connection.prepareStatement(query);
    }
}
