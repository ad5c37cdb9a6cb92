/*
 * Offers the literals true and false, typed BOOLEAN, as completions. It ignores the prefix,
 * context and options map, so every call returns the same two items.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.completer;

import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class BooleanCompleter implements SemanticCompleter {
	public BooleanCompleter() {
	
	}
	
	@Override
	public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
		// List.of gives an immutable list, so callers can't add or remove items.
		return List.of(
				new CompletionItem("true", CompletionItem.Type.BOOLEAN), 
				new CompletionItem("false", CompletionItem.Type.BOOLEAN));
	}
}
