package oracle.dbtools.raptor.newscriptrunner.util.completer;

import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Offers completions for a value from what the session knows (files, schemas, connections...).
 */
@FunctionalInterface
public interface SemanticCompleter {

    /**
     * @param prefix                the text typed so far (may be empty or null)
     * @param ctx                   the session
     * @param transformedOptionsMap the option values already parsed from the line, keyed by id
     * @return the candidates, never null
     */
    List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap);
}
