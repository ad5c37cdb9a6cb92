/*
 * Narrows file completion for the pushd path argument to directories only. FileCompleter produces
 * the candidates, and an entry is kept only when its text ends in a path separator.
 */
package oracle.dbtools.extension.pushdpopddirs.commands.pushd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.FileCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class DirectoryOnlyCompleter implements SemanticCompleter {
    private final FileCompleter delegate = new FileCompleter();

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        List<CompletionItem> suggestions = delegate.complete(prefix, ctx, transformedOptionsMap);
        // An empty result is returned as is, without copying.
        if (suggestions.isEmpty()) {
            return suggestions;
        }

        List<CompletionItem> directories = new ArrayList<>(suggestions.size());
        for (CompletionItem item : suggestions) {
            // Null items and null or empty entries are dropped.
            if (item != null && isDirectorySuggestion(item.entry)) {
                directories.add(item);
            }
        }
        return directories;
    }

    private boolean isDirectorySuggestion(String entry) {
        if (entry == null || entry.isEmpty()) {
            return false;
        }
        char last = entry.charAt(entry.length() - 1);
        // Both slash forms count alongside the platform separator, so "docs/" and "docs\" are both
        // kept on any platform.
        return last == File.separatorChar || last == '/' || last == '\\';
    }
}
