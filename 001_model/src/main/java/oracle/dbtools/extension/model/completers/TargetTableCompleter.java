/*
 * Offers the names of vector tables on the current connection whose names start with the typed
 * prefix, ignoring case, for completing a target table option.
 */
package oracle.dbtools.extension.model.completers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.rag.utils.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.util.Logger;

public class TargetTableCompleter implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx,
            Map<String, Object> transformedOptionsMap) {
        List<CompletionItem> vals = new ArrayList<>();
        try {
            // A null prefix becomes empty, which matches every vector table.
            String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase();
            List<String> vectorTables = QueryUtils.getVectorTableNames(ctx.getCurrentConnection());
            vectorTables.stream().filter(t -> t.toLowerCase().startsWith(normalizedPrefix))
                    .map(CompletionItem::new).forEach(vals::add);
        } catch (SQLException e) {
            // Only SQL errors are caught and logged, giving an empty list; other exceptions
            // propagate to the caller.
            Logger.warn(getClass(), e.getMessage(), e);
        }
        return vals;
    }
}
