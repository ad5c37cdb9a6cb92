/*
 * Always offers the fixed signature types USER, DELEGATE and COUNTERSIGNATURE, in that order,
 * whatever the prefix, context or options.
 */
package oracle.dbtools.sqlcl.commands.blockchain.completers;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class SignatureTypeCompleter  implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        // A new list is built on each call, so a caller may change the result without affecting
        // later completions.
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
        ret.add(new CompletionItem("USER", Type.USER));
        ret.add(new CompletionItem("DELEGATE", Type.USER));
        ret.add(new CompletionItem("COUNTERSIGNATURE", Type.USER));
        return ret;
    }
}
