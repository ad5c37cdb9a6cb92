/*
 * Offers only USER and DELEGATE as signature types, with no COUNTERSIGNATURE entry, whatever the
 * prefix, context or options.
 */
package oracle.dbtools.sqlcl.commands.blockchain.completers;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class SignatureTypeSignCompleter  implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        // Built anew on each call in a fixed order, so no state is shared between completions.
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
        ret.add(new CompletionItem("USER", Type.USER));
        ret.add(new CompletionItem("DELEGATE", Type.USER));
        return ret;
    }
}
