/*
 * Offers each service name reported by the VerifyEngine singleton as a keyword completion, in the
 * order getAllServiceNames returns them. The typed prefix, context and option map play no part,
 * and a new list is built on every call.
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

public class VerifyServiceCompleter implements SemanticCompleter {

	/** gets completer for verify service names */
	public List<CompletionItem> complete(final String prefix, ScriptRunnerContext ctx,
			Map<String, Object> transformedOptionsMap) {

		// Add all service names known to the verify engine ...
		final VerifyEngine verifyEngine = VerifyEngine.getInstance();
		verifyEngine.getAllServiceNames();
		
		
		ArrayList<CompletionItem> vals = new ArrayList<CompletionItem>();

		for (String item:verifyEngine.getAllServiceNames()) {
			vals.add(new CompletionItem(item, Type.KEYWORD));
		}

		// An engine that reports no services yields an empty list rather than null.
		return vals;
	}
}
