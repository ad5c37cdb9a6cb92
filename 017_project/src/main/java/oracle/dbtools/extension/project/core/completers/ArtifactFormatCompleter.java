/*
 * Supplies keyword completions for the artifact format. complete ignores its prefix, context and
 * option map and returns a new list holding zip and then tgz, so no matching against the typed
 * text happens here.
 */
package oracle.dbtools.extension.project.core.completers;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class ArtifactFormatCompleter implements SemanticCompleter {

	/** gets completer for the supported artifact formats.  */
	public List<CompletionItem> complete(final String prefix, ScriptRunnerContext ctx,
			Map<String, Object> transformedOptionsMap) {
		LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
		ret.add(new CompletionItem("zip", Type.KEYWORD));
		ret.add(new CompletionItem("tgz", Type.KEYWORD));
		return ret;	
	}

}
