/*
 * Builds a grammar expression that consumes one or more input tokens and stores the exact source
 * text they span as a string value. Builder settings choose a token count limit, whether tokens
 * must touch each other, and whether the literal may be absent; completers supply completion
 * candidates. build() snapshots these settings into a Literal and hands it to the build context.
 * During parsing the Literal reads tokens from the Node, sets its value and match state, and
 * merges completions when the input ends at or just after it.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

public class LiteralBuilder extends ExpressionBuilder {

    private final NamePropertiesBuilder namePropertiesBuilder = new NamePropertiesBuilder();
    private final List<SemanticCompleter> completers = new LinkedList<>();
    /**
     * The default of -1 means no count limit. tokensTaken starts at 1 and only grows, so it never
     * equals -1, and parsing stops only at the end of the tokens or at a gap when contiguous is
     * set.
     */
    private int tokens = -1;
    private boolean contiguous;
    private boolean required;

    public LiteralBuilder tokens(int tokens) {
        this.tokens = tokens;
        return this;
    }

    public LiteralBuilder contiguous() {
        contiguous = true;
        return this;
    }

    public LiteralBuilder required() {
        required = true;
        return this;
    }

    /**
     * Completers are appended in call order; List.of throws NullPointerException if any element is
     * null.
     */
    public LiteralBuilder completer(SemanticCompleter /* @NonNull */... completer) {
        completers.addAll(List.of(completer));
        return this;
    }

    public LiteralBuilder helpId(String helpId) {
        namePropertiesBuilder.setHelpId(helpId);
        return this;
    }

    public LiteralBuilder helpId() {
        namePropertiesBuilder.setHelpId(null);
        return this;
    }

    protected LiteralBuilder(String name) {
        namePropertiesBuilder.setName(Objects.requireNonNull(name));
    }

    @Override
    protected Expression build(GrammarBuildContext context) {
        return context.compose(new Literal(context, this, namePropertiesBuilder.build(false)));
    }

    private static class Literal implements NamedExpression {
        private final String name;
        private final Optional<String> helpId;
        private final int tokens;
        private final boolean contiguous;
        private final boolean required;
        private final List<SemanticCompleter> semanticCompleters;

        Literal(GrammarBuildContext context, LiteralBuilder builder, NamePropertiesBuilder.NameProperties nameProperties) {
            this.name = nameProperties.getName();
            this.helpId = nameProperties.getHelpId();
            this.tokens = builder.tokens;
            this.contiguous = builder.contiguous;
            this.required = builder.required;
            this.semanticCompleters = builder.completers;
        }

        // === NamedExpression implementation === //

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Optional<String> getHelpId() {
            return helpId;
        }

        @Override
        public Set<String> getSynonyms() {
            // The only synonym is the literal's own name.
            return Collections.singleton(name);
        }

        @Override
        public Syntax getSyntax() {
            // Renders the lower-cased name in angle brackets, e.g. "Path" becomes "<path>".
            final StringBuilder buff = new StringBuilder();
            buff.append('<');
            buff.append(name.toLowerCase());
            buff.append('>');
            return new Syntax(buff.toString(), false);
        }

        @Override
        public void visitNamedExpressions(NamedExpressionVisitor visitor) {
            // Only literals with a help ID are visited; these are the named expressions whose help
            // IDs ContainerObjectsBuilder checks.
            if (this.helpId.isPresent()) {
                visitor.accept(this);
            }
        }

        // === Expression methods === //

        @Override
        public void parse(Node node) {
            final Token firstToken = node.next();
            List<String> completions = new ArrayList<>();
            // No token is left. Trailing whitespace means the user has moved past the previous
            // word, so completions for an empty prefix are offered.
            if (firstToken == null) {
                if (node.hasTrailingWhiteSpace()) {
                    this.completeSemantically(node, "", completions::add);
                    node.mergeCompletions(completions);
                }
                if (this.required) {
                    node.setParseErrorUsing(firstToken);
                } else {
                    // An absent optional literal still matches, with an empty string so its value
                    // type stays the same.
                    node.setValue("");    // note that if the optional literal is missing, we still set the value to an empty string of the same type as if it had been matched
                    node.setMatched();
                }
            } else {
                String value = null;
                Token currentToken = firstToken;
                int tokensTaken = 1;
                // Each pass either fixes the value or consumes one more token. With tokens 2 and
                // input "a b c", "a" is read first; since 1 is not 2 and "b" exists, it is
                // consumed. The next pass finds 2 and yields "a b".
                while (value == null) {
                    if (tokensTaken == this.tokens) {
                        value = firstToken.getLine().substring(firstToken.getStart(), currentToken.getEnd());
                    } else {
                        final Token nextToken = node.firstUnconsumedToken();
                        // When contiguous is set, a next token whose start differs from the
                        // current token's end, such as one after a space, ends the literal.
                        if (nextToken == null || (this.contiguous && nextToken.getStart() != currentToken.getEnd())) {
                            value = firstToken.getLine().substring(firstToken.getStart(), currentToken.getEnd());
                        } else {
                            currentToken = node.next();
                            tokensTaken++;
                        }
                    }
                }
                // handle completion if there isn't any trailing whitespace indicating additional words have been entered
                if (!node.hasTrailingWhiteSpace() && !node.hasMoreTokens()) {
                    this.completeSemantically(node, tokensTaken == 1 ? firstToken.getValue() : value, completions::add); // if only one token was matched we use the original token value
                    node.mergeCompletions(completions);
                }
                node.setValue(value);
                node.setMatched();
            }
        }

        @Override
        public String toString() {
            return "LITERAL";
        }

        /**
         * Each completer gets the prefix, the environment context and an empty map, and every
         * returned entry is passed to the consumer in order.
         */
        private void completeSemantically(Node node, String prefix, Consumer<String> completionConsumer) {
            for (SemanticCompleter completer : this.semanticCompleters) {
                completer.complete(prefix, node.getEnvironment().getCtx(), Map.of()).stream().map(c -> c.entry).forEach(completionConsumer);
            }
        }
    }
}
