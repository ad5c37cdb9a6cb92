package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Grammar;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.SemanticError;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * Base class for namespace-owned special SET syntax built on the generic parser framework.
 *
 * <p>Subclasses provide a {@link Grammar} for recognized token shapes. Matching is left-anchored.
 * The base class tries the longest contiguous token span first and then progressively shorter spans
 * until it finds one that matches the grammar.</p>
 *
 * <p>Customization points:</p>
 * <ul>
 *   <li>{@link #onMatch(List, int, ScriptRunnerContext, Settings, Namespace)} converts the grammar
 *       result into a {@link NamespaceCustomSetSyntax.ParseOutcome}. The default implementation
 *       returns {@code matched}.</li>
 *   <li>{@link #onNoMatch(List, int, ScriptRunnerContext, Settings, Namespace)} controls what
 *       happens when all candidate spans fail to match.</li>
 *   <li>{@link #onInvalidBoundary(List, String, ScriptRunnerContext, Settings, Namespace)} controls
 *       behavior when a match consumes fewer tokens than are available and {@link #requiresBoundaryCheck(List)}
 *       returns {@code true}.</li>
 *   <li>{@link #requiresBoundaryCheck(List)} determines whether leftover tokens after a shorter
 *       match are acceptable. Override this when trailing tokens can start another normal assignment.</li>
 *   <li>{@link #startsAnotherSetAssignment(Settings, String)} exposes the default Oracle-like
 *       boundary check.</li>
 * </ul>
 *
 * <p>Thread-safety depends on the supplied grammar and on any subclass state. Instances are safe for
 * concurrent use when the grammar is immutable and subclass hooks do not mutate shared state.</p>
 */
public abstract class NamespaceSyntaxCodec implements NamespaceCustomSetSyntax {

    private final Grammar<List<SettingAssignment>> grammar;

    protected NamespaceSyntaxCodec(Grammar<List<SettingAssignment>> grammar) {
        this.grammar = Objects.requireNonNull(grammar, "grammar must not be null");
    }

    @Override
    public final ParseOutcome parse(List<Token> tokens, int fromIndex, ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
        // A fromIndex at or past the end means there is nothing to parse, so the namespace is
        // passed over rather than reported as invalid.
        if (tokens == null || fromIndex >= tokens.size()) {
            return ParseOutcome.notApplicable();
        }
        Environment environment = ctx == null ? null : ctx.getEnvironment();
        Match bestMatch = null;
        // Tries the longest span first, then shorter ones. For 5 tokens and fromIndex 2, the
        // candidate ends are 5, 4, 3. Only the first (longest) clean match is kept, but the loop
        // still runs to the end.
        for (int end = tokens.size(); end > fromIndex; end--) {
            List<Token> slice = tokens.subList(fromIndex, end);
            Node node = grammar.parse(slice, environment);
            String candidateErrorMessage = null;
            // When several semantic errors carry a message, the last one wins.
            for (SemanticError semanticError : node.getSemanticErrors()) {
                String message = semanticError.getMessage();
                if (message != null) {
                    candidateErrorMessage = message;
                }
            }
            if (candidateErrorMessage != null) {
                // A semantic error on the full remaining span is reported at once. On shorter
                // spans it only rules out that candidate, since a shorter prefix may still parse
                // cleanly.
                if (end == tokens.size()) {
                    return ParseOutcome.invalid(candidateErrorMessage);
                }
                continue;
            }
            // Requires a first child because the assignment list is read from it. A matched node
            // without one is treated as no match.
            if (bestMatch == null && node.isMatched() && node.getFirstChild() != null) {
                @SuppressWarnings("unchecked")
                List<SettingAssignment> value = (List<SettingAssignment>) node.getFirstChild().getValue();
                // The Match constructor takes its arguments in the order (value, consumed), the
                // reverse of NamespaceCustomSetSyntax.Match.
                bestMatch = new Match(value, end - fromIndex);
            }
        }
        if (bestMatch == null) {
            return onNoMatch(tokens, fromIndex, ctx, settings, namespace);
        }
        // Index of the first token left over. For fromIndex 2 and consumed 2 it is 4, and the
        // check below runs only when tokens remain.
        int nextIndex = fromIndex + bestMatch.consumed();
        if (nextIndex < tokens.size()) {
            // Leftover tokens are accepted only when they begin another assignment, such as a
            // namespace name or a global setting name; otherwise the shorter match is rejected.
            if (requiresBoundaryCheck(bestMatch.value()) && !startsAnotherSetAssignment(settings, tokens.get(nextIndex).getValue())) {
                return onInvalidBoundary(bestMatch.value(), tokens.get(nextIndex).getValue(), ctx, settings, namespace);
            }
        }
        return onMatch(bestMatch.value(), bestMatch.consumed(), ctx, settings, namespace);
    }

    @Override
    public final List<CompletionItem> complete(List<Token> tokens, int fromIndex, String prefix, ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
        return completeFromGrammar(tokens, fromIndex, prefix, ctx);
    }

    protected ParseOutcome onNoMatch(List<Token> tokens, int fromIndex, ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
        return ParseOutcome.invalid(SettingMessages.getString("INVALID_SET_SYNTAX"));
    }

    protected ParseOutcome onMatch(List<SettingAssignment> value, int consumed, ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
        return ParseOutcome.matched(consumed, value);
    }

    protected ParseOutcome onInvalidBoundary(List<SettingAssignment> value, String nextToken, ScriptRunnerContext ctx, Settings settings, Namespace namespace) {
        return ParseOutcome.invalid(SettingMessages.getString("INVALID_SET_SYNTAX"));
    }

    protected boolean requiresBoundaryCheck(List<SettingAssignment> value) {
        return true;
    }

    protected final Grammar<List<SettingAssignment>> getGrammar() {
        return grammar;
    }

    protected final List<CompletionItem> completeFromGrammar(List<Token> tokens, int fromIndex, String prefix, ScriptRunnerContext ctx) {
        Environment environment = ctx == null ? null : ctx.getEnvironment();
        List<Token> slice = tokens == null || fromIndex >= tokens.size() ? List.of() : tokens.subList(fromIndex, tokens.size());
        // Falls back to the JVM default locale when there is no context or environment.
        List<Token> probeTokens = tokenizeCompletionProbe(slice, prefix, environment == null ? Locale.getDefault() : environment.getLocale());
        Node node = getGrammar().parse(probeTokens, environment);
        return node.getCompletions().stream()
                .map(CompletionItem::new)
                .collect(Collectors.toList());
    }

    protected boolean startsAnotherSetAssignment(Settings settings, String tokenValue) {
        if (settings == null || tokenValue == null) {
            return false;
        }
        // A namespace name, or a setting name in the "global" namespace, counts as the start of a
        // new assignment.
        if (settings.getNamespace(tokenValue).isPresent()) {
            return true;
        }
        return settings.getNamespace("global")
                .map(namespace -> namespace.getSetting(tokenValue) != null)
                .orElse(false);
    }

    /**
     * Rebuilds the command text from raw token values and re-tokenizes it. Tokenizer errors are
     * collected and discarded.
     */
    private static List<Token> tokenizeCompletionProbe(List<Token> tokens, String prefix, Locale locale) {
        StringBuilder command = new StringBuilder();
        for (Token token : tokens) {
            if (command.length() > 0) {
                command.append(' ');
            }
            command.append(token.getRawValue());
        }
        if (prefix != null && !prefix.isEmpty()) {
            if (command.length() > 0) {
                command.append(' ');
            }
            command.append(prefix);
        } else if (command.length() > 0 || tokens.isEmpty()) {
            command.append(' ');
        }
        List<String> errors = new ArrayList<>();
        return new SQLPLUSTokenizer().tokenize(command.toString(), locale, errors::add);
    }

    private static final class Match {
        private final List<SettingAssignment> value;
        private final int consumed;

        private Match(List<SettingAssignment> value, int consumed) {
            this.value = value;
            this.consumed = consumed;
        }

        private List<SettingAssignment> value() {
            return value;
        }

        private int consumed() {
            return consumed;
        }
    }
}
