/*
 * Returns the same ten completion candidates on every call, whatever the prefix, context or
 * options: two keyword items followed by eight string items, kept in insertion order.
 */
package oracle.dbtools.raptor.liquibase.completer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class LbParameterCompleter implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        LinkedList<CompletionItem> ret = new LinkedList<>();
        // zip and tgz are the only entries typed KEYWORD, and they keep their lower case.
        ret.add(new CompletionItem("zip", CompletionItem.Type.KEYWORD));
        ret.add(new CompletionItem("tgz",CompletionItem.Type.KEYWORD));


        // The upper-case names are typed STRING; no matching against the prefix happens here, so
        // callers receive all of them.
        ret.add(new CompletionItem("ENGINE", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("SCAN", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("SQLBLANKLINES", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("SKIP_ROLLBACK", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("SAVE_CAPTURE", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("RESET", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("SHORTEN_SPLIT", CompletionItem.Type.STRING));
        ret.add(new CompletionItem("FILE_ENCODING", CompletionItem.Type.STRING));



        return ret;
    }
}
