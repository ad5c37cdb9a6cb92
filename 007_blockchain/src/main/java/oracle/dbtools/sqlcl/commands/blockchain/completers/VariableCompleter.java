/*
 * Lists the bind variables known to the script context when the prefix starts with a colon,
 * optionally after a double quote, and nothing otherwise.
 */
package oracle.dbtools.sqlcl.commands.blockchain.completers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class VariableCompleter  implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
        // For a variable X the candidate is ":X" including the surrounding double quotes; the
        // order follows the key set of the context's variable map.
        if(prefix.startsWith("\":") || prefix.startsWith(":")) {
            List<String> list = new ArrayList<String>(ctx.getVarMap().keySet());
            for(String l : list) {
                ret.add(new CompletionItem("\":"+l+"\"", Type.USER));
            }
        }
        return ret;
    }
}
