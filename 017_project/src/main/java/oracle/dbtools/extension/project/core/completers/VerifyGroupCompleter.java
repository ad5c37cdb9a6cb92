/*
 * Offers each group name reported by the VerifyEngine singleton as a keyword completion, in the
 * order getAllGroupNames returns them. The typed prefix, context and option map play no part, and
 * a new list is built on every call.
 */
package oracle.dbtools.extension.project.core.completers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.extension.project.core.verify.VerifyEngine;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class VerifyGroupCompleter implements SemanticCompleter {

	/** gets completer for verify group names */
	public List<CompletionItem> complete(final String prefix, ScriptRunnerContext ctx,
			Map<String, Object> transformedOptionsMap) {

		// Add all group names known to the verify engine ...
		final VerifyEngine verifyEngine = VerifyEngine.getInstance();
		verifyEngine.getAllGroupNames();
		
		
		ArrayList<CompletionItem> vals = new ArrayList<CompletionItem>();

		for (String item:verifyEngine.getAllGroupNames()) {
			vals.add(new CompletionItem(item, Type.KEYWORD));
		}

		// An engine that reports no groups yields an empty list rather than null.
		return vals;
	}
}
