/*
 * Offers a fixed list of three hash algorithm names, SHA2_256, SHA2_384 and SHA2_512, as
 * completion items. The prefix, context and option map are not consulted, so every call returns
 * the same list in that order.
 */
package oracle.dbtools.sqlcl.commands.blockchain.completers;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class AlgoCompleter implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
        
        ret.add(new CompletionItem("SHA2_256", CompletionItem.Type.USER));
        ret.add(new CompletionItem("SHA2_384", CompletionItem.Type.USER));
        ret.add(new CompletionItem("SHA2_512", CompletionItem.Type.USER));        
        
        return ret;
    }
}
