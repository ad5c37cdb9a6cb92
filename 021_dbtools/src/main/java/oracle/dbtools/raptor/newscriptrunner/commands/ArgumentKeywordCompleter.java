package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

/**
 * Suggests a static list of keywords for an argument grammar position.
 */
final class ArgumentKeywordCompleter implements SemanticCompleter {

    private final List<String> keywords;

    /**
     * Creates a keyword completer from the supplied vocabulary.
     *
     * @param keywords candidate keywords
     */
    ArgumentKeywordCompleter(String... keywords) {
        // Defensive immutable copy; a null keyword entry makes construction fail.
        this.keywords = List.copyOf(Arrays.asList(keywords));
    }

    /**
     * Returns completions whose keyword starts with the supplied prefix.
     *
     * @param prefix current prefix
     * @param ctx runtime context, unused for static keywords
     * @param cliState shared parsed state, unused for static keywords
     * @return matching keyword completions
     */
    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> cliState) {
        // Keywords are stored uppercase, so the prefix is uppercased; a null prefix matches every
        // keyword.
        String normalizedPrefix = prefix == null ? "" : prefix.toUpperCase(Locale.ROOT);

        return keywords.stream()
            .filter(keyword -> keyword.startsWith(normalizedPrefix))
            .map(keyword -> new CompletionItem(keyword, CompletionItem.Type.KEYWORD))
            .collect(Collectors.toList());
    }
}
