/*
 * Offers the three RSA signing algorithm names with SHA-2 digests of 256, 384 and 512 bits, in
 * that order, independent of the prefix, context or options.
 */
package oracle.dbtools.sqlcl.commands.blockchain.completers;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class SignedAlgoCompleter  implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        // Each call returns a new list, and nothing typed so far narrows these candidates here.
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
        ret.add(new CompletionItem("RSA_SHA2_256", Type.USER));
        ret.add(new CompletionItem("RSA_SHA2_384", Type.USER));
        ret.add(new CompletionItem("RSA_SHA2_512", Type.USER));
        return ret;
    }
}
