/*
 * Offers on and off as completions and ignores the prefix, context and options. Unlike the boolean
 * completer, its items are built without a type.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.completer;

import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class OnOffCompleter implements SemanticCompleter {
	public OnOffCompleter() {
	}
	@Override
	public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
		// Returns an immutable two-item list on every call.
		return List.of(
				new CompletionItem("on"), 
				new CompletionItem("off"));
	}
}
