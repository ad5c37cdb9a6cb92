/*
 * Offers database unique names as keyword completions. The names are the entries returned by
 * RCVCommandBase.getDatabaseSubsubdirectories that start with the typed prefix, and they are
 * returned in natural string order.
 */
package oracle.dbtools.extension.rcv.commands.completer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public final class DbUniqueNameCompleter implements SemanticCompleter {

    public List<CompletionItem> complete(
            String prefix,
            ScriptRunnerContext ctx,
            Map<String, Object> transformedOptionsMap) {

        // A null prefix becomes empty so that every name matches. The match is case-sensitive, so
        // "db" does not match "DB1".
        String normalizedPrefix = prefix == null ? "" : prefix;

        try {
            return Arrays.stream(RCVCommandBase.getDatabaseSubsubdirectories())
                    .filter(dbUniqueName -> dbUniqueName.startsWith(normalizedPrefix))
                    .sorted()
                    .map(dbUniqueName -> new CompletionItem(
                            dbUniqueName,
                            CompletionItem.Type.KEYWORD))
                    .collect(Collectors.toUnmodifiableList());

        } catch (RuntimeException e) {
            // Any runtime failure while reading the names gives no suggestions and does not end
            // the completion.
            return List.of();
        }
    }
}
