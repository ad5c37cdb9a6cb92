/*
 * Offers the boolean literals as keyword completions, matching a case-insensitive prefix.
 */
package oracle.dbtools.net.commands.completers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

/**
 * Completes the boolean values "true" and "false".
 */
public final class BooleanCompleter implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix,
                                         ScriptRunnerContext ctx,
                                         Map<String, Object> transformedOptionsMap) {

        // A null prefix becomes empty, so both values match. The prefix is lowercased against
        // lowercase literals, so "TR" yields "true" and "x" yields an empty list.
        String pfx = prefix == null ? "" : prefix.toLowerCase();

        // Order is fixed as true, then false.
        return Stream.of("true", "false")
                .filter(v -> v.startsWith(pfx))
                .map(v -> new CompletionItem(v, CompletionItem.Type.KEYWORD))
                .collect(Collectors.toList());
    }
}
