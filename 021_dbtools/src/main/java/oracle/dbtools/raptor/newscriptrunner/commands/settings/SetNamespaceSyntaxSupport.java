package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * Centralizes namespace-specific {@code SET} tokenization and segmentation for
 * braced and quoted grammars.
 */
public final class SetNamespaceSyntaxSupport {

    private final SQLPLUSTokenizer tokenizer = new SQLPLUSTokenizer();

    /**
     * Returns namespace-specific segments after the {@code SET} keyword.
     * Segments are only emitted when a registered namespace declares a
     * {@link NamespaceCustomSetSyntax} handler.
     *
     * @param command full {@code SET ...} command string
     * @param ctx script runner context
     * @param settings runtime settings registry
     * @return segment list over the token stream starting immediately after
     *         {@code SET}
     */
    public List<Segment> segments(String command, ScriptRunnerContext ctx, Settings settings) {
        List<Token> tokens = tokenizeBody(command, ctx);
        // Tokenizing happens first, so a null or short command returns empty before settings or
        // ctx is looked at.
        if (tokens.isEmpty() || settings == null || ctx == null) {
            return List.of();
        }

        List<Segment> segments = new ArrayList<>();
        Namespace global = settings.getNamespace("global").orElse(null);
        int index = 0;
        while (index < tokens.size()) {
            Namespace namespace = settings.getNamespace(tokens.get(index).getValue()).orElse(null);
            if (namespace == null) {
                // Bare global setting followed by its value.
                if (global != null && global.getSetting(tokens.get(index).getValue()) != null) {
                    // Bare global setting and value take two tokens and produce no segment.
                    index += 2;
                    continue;
                }
                break;
            }
            if (namespace.getCustomSetSyntax().isPresent()) {
                NamespaceCustomSetSyntax.ParseOutcome outcome = parseNamespace(namespace, tokens, index + 1, ctx, settings);
                if (!outcome.isMatched()) {
                    break;
                }

                // The end is exclusive and counts from the namespace token itself, so the segment
                // covers the namespace name plus the consumed tokens.
                int end = index + 1 + outcome.getMatch().orElseThrow().getConsumed();
                segments.add(new Segment(index, end));
                index = end;
                continue;
            }

            // Plain namespace, setting and value; anything else stops the scan.
            if ("global".equalsIgnoreCase(namespace.getName())) {
                // Here global is non-null, because this branch needs a namespace named global
                // returned by the same registry.
                if (index + 1 >= tokens.size()
                        || global.getSetting(tokens.get(index + 1).getValue()) == null) {
                    break;
                }

                index += 3;
                continue;
            }
            // Requires a value token after the setting name; a namespace and setting with nothing
            // after them stops the scan.
            if (index + 2 >= tokens.size() || namespace.getSetting(tokens.get(index + 1).getValue()) == null) {
                break;
            }

            index += 3;
        }
        // Returned list is immutable.
        return List.copyOf(segments);
    }

    /**
     * Tokenizes the raw tail after the {@code SET} keyword.
     *
     * @param command full {@code SET ...} command string
     * @param ctx script runner context
     * @return tokenized tail, empty on invalid input
     */
    public List<Token> tokenizeBody(String command, ScriptRunnerContext ctx) {
        // Four characters are dropped as the SET keyword plus one separator; shorter input cannot
        // hold a tail.
        if (command == null || command.length() < 4 || ctx == null) {
            return List.of();
        }
        List<String> errors = new ArrayList<>();
        List<Token> tokens = tokenizer.tokenize(command.substring(4), ctx.getEnvironment().getLocale(), errors::add);
        // Any tokenizer error discards the whole token list instead of returning a partial one.
        return errors.isEmpty() ? tokens : List.of();
    }

    /**
     * Parses namespace-specific grammar starting at {@code bodyIndex}. The
     * command body index is relative to the token list starting immediately
     * after the {@code SET} keyword.
     *
     * @param namespace namespace receiving {@code SET NAMESPACE ...}
     * @param tokens full {@code SET} token stream
     * @param bodyIndex start index within {@code tokens} for the namespace body
     * @param ctx script runner context
     * @param settings settings registry
     * @return parse outcome for the namespace-specific handler
     */
    public NamespaceCustomSetSyntax.ParseOutcome parseNamespace(Namespace namespace, List<Token> tokens, int bodyIndex,
                                       ScriptRunnerContext ctx, Settings settings) {
        // A bodyIndex equal to the size is allowed, so a handler can see an empty body after the
        // namespace name.
        if (namespace == null || tokens == null || bodyIndex > tokens.size() || ctx == null) {
            return NamespaceCustomSetSyntax.ParseOutcome.notApplicable();
        }
        if (namespace.getCustomSetSyntax().isEmpty()) {
            return NamespaceCustomSetSyntax.ParseOutcome.notApplicable();
        }
        return namespace.getCustomSetSyntax().get().parse(tokens, bodyIndex, ctx, settings, namespace);
    }

    /**
     * Half-open segment returned by namespace-specific {@code SET} parsing.
     */
    public static final class Segment {
        private final int start;
        private final int end;

        private Segment(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * @return inclusive start token index
         */
        public int start() {
            return start;
        }

        /**
         * @return exclusive end token index
         */
        public int end() {
            return end;
        }
    }
}
