/*
 * Offers every entry of SchemaGenerator.getObj_types() as a completion candidate, upper-cased and
 * in the order returned, whatever the prefix, context or options.
 */
package oracle.dbtools.raptor.liquibase.completer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class LbObjectTypeCompleter implements SemanticCompleter {

	@Override
	public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {

		LinkedList<CompletionItem> ret = new LinkedList<>();
		// Offers every object type; no filtering by prefix here
		for(String type : SchemaGenerator.getObj_types()) {
			// Upper-casing means a type returned as table is offered as TABLE.
			ret.add(new CompletionItem(type.toUpperCase()));
		}
		return ret;
	}


}
