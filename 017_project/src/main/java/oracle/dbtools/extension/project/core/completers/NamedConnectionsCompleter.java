/*
 * Turns the named connections into keyword completions. complete asks NamedConnections for its
 * name-to-identifier map and adds one item per key, in the map's iteration order. The prefix,
 * context and option map are not consulted, so every name is offered on each call.
 */
package oracle.dbtools.extension.project.core.completers;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.core.connections.api.Connections;
import oracle.dbtools.extension.project.core.utils.NamedConnections;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class NamedConnectionsCompleter  implements SemanticCompleter {


	/**
	 * gets completer for named connections
	 * 
	 */
	@Override
	public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx,
			Map<String, Object> transformedOptionsMap) {	    
		LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
	    Map<String, Connections.Identifier> names = NamedConnections.listNamedConnections();
	    for (Map.Entry<String, Connections.Identifier> name : names.entrySet()) {
            // Only the key becomes a completion; the Connections.Identifier value is not used.
            ret.add(new CompletionItem(name.getKey(), Type.KEYWORD));
	    }
	    return ret;
	}

}
