/*
 * Offers four fixed value candidates, YES, NO, SQLCL and JDBC, all typed STRING, ignoring the
 * prefix, context and options.
 */
package oracle.dbtools.raptor.liquibase.completer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class LbValuesCompleter implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        // A new list is built on each call, so a caller may change the returned list without
        // affecting later completions.
        LinkedList<CompletionItem> ret = new LinkedList<>();
        ret.add(new CompletionItem("YES", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("NO", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("SQLCL", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("JDBC", CompletionItem.Type.STRING));
        return ret;
    }
}
