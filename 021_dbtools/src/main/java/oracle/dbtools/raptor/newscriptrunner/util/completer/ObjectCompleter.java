package oracle.dbtools.raptor.newscriptrunner.util.completer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Logger;

/**
 * Completes the names of the current user's tables and views that start with the prefix (ignoring
 * case). With no connection the list is empty; a failing query is logged and gives what was read.
 */
public class ObjectCompleter implements SemanticCompleter {

    private static final String QUERY = "select object_name, object_type from user_objects"
            + " where object_type in ('TABLE', 'VIEW') and object_name like ? order by object_name";

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        List<CompletionItem> ret = new LinkedList<>();
        if (ctx != null && ctx.getCurrentConnection() != null) {
            // A null prefix gives "%", which lists every table and view. For example, "emp"
            // becomes "EMP%".
            String pattern = (prefix == null ? "" : prefix.toUpperCase()) + "%";
            try (PreparedStatement stmt = ctx.getCurrentConnection().prepareStatement(QUERY)) {
                stmt.setString(1, pattern);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // Any type other than VIEW is reported as a table.
                        ret.add(new CompletionItem(rs.getString(1),
                                "VIEW".equals(rs.getString(2)) ? CompletionItem.Type.VIEW : CompletionItem.Type.TABLE));
                    }
                }
            } catch (Throwable e) {
                // Any failure, errors included, is only logged. Items read before it stay in the
                // returned list.
                Logger.log(ObjectCompleter.class, Level.WARNING, e.getMessage(), null);
            }
        }
        return ret;
    }
}
