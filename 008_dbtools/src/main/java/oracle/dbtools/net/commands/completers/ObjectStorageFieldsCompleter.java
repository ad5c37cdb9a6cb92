/*
 * Completes the last entry of a comma-separated field list. The text up to and including the last
 * comma is kept as a head, and the rest is trimmed, lowercased and matched as a prefix against the
 * allowed names. Each match is returned as the head, a space and the field name.
 */
package oracle.dbtools.net.commands.completers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

/**
 * Completes a comma-separated list of field names.
 * Allowed names: archivalstate, etag, md5, name, size, storagetier, timecreated, timemodified.
 */
public final class ObjectStorageFieldsCompleter implements SemanticCompleter {
    /**
     * Set.of has no defined iteration order, so the order of suggestions is not stable.
     */
    private static final Set<String> ALLOWED = Set.of(
            "archivalstate",
            "etag",
            "md5",
            "name",
            "size",
            "storagetier",
            "timecreated",
            "timemodified");

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        String raw = prefix == null ? "" : prefix;
        // Example: "name, si" has its last comma at index 4, giving head "name," and token "si".
        // The only match is size, so the result is "name, size".
        int lastComma = raw.lastIndexOf(',');
        String head = lastComma >= 0 ? raw.substring(0, lastComma + 1) : "";
        String token = (lastComma >= 0 ? raw.substring(lastComma + 1) : raw).trim().toLowerCase();

        // Names already present in the head are not excluded, so a field can be suggested again.
        return ALLOWED.stream()
                .filter(f -> f.startsWith(token))
                .map(f -> head + ((head.isEmpty()) ? "" : " ") + f)
                .map(s -> new CompletionItem(s, CompletionItem.Type.KEYWORD))
                .collect(Collectors.toUnmodifiableList());
    }
}
