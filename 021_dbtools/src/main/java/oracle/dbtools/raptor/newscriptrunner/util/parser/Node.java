package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * One step of a grammar parse: the tokens an element consumed, the value it produced, its child
 * steps, and the parse error, semantic errors and completions gathered on the way.
 * <p>
 * All nodes of one parse share the token list. A node starts at its parent's current position;
 * {@link #next()} consumes tokens, and {@link #addChildNode(Node)} moves the parent past the
 * tokens of a matched child.
 */
public class Node {
    /**
     * Shared by every node of one parse; all indexes, including parse error indexes, refer to this
     * list.
     */
    private final List<Token> tokens;
    private final Environment environment;
    private final Expression expression;
    private final int startIndex;
    /**
     * Only moves forward: next increments it and addChildNode never moves it back.
     */
    private int position;
    private Object value;
    private boolean matched;
    private final List<Node> childNodes = new ArrayList<>();
    private ParseError parseError;
    private final List<SemanticError> semanticErrors = new ArrayList<>();
    private final Set<String> completions = new LinkedHashSet<>();

    /**
     * The root node of a parse of the tokens.
     */
    Node(List<Token> tokens, Environment environment) {
        // A null environment becomes the default one: no connection, default locale.
        this(tokens, environment != null ? environment : DefaultEnvironment.INSTANCE, null, 0);
    }

    private Node(List<Token> tokens, Environment environment, Expression expression, int startIndex) {
        this.tokens = tokens;
        this.environment = environment;
        this.expression = expression;
        this.startIndex = startIndex;
        this.position = startIndex;
    }

    // === Tokens === //

    /**
     * Consumes and returns the next token, or returns null at the end of the tokens.
     */
    public Token next() {
        if (position < tokens.size()) {
            return tokens.get(position++);
        }
        return null;
    }

    /** True when tokens remain after this node's position. */
    public boolean hasMoreTokens() {
        return position < tokens.size();
    }

    /** The next token, without consuming it; null at the end. */
    public Token firstUnconsumedToken() {
        return position < tokens.size() ? tokens.get(position) : null;
    }

    /**
     * True when the typed line ends in white space after the last token, so the user is about to
     * type a new word (also true when there are no tokens at all).
     */
    public boolean hasTrailingWhiteSpace() {
        if (tokens.isEmpty()) {
            return true;
        }
        Token last = tokens.get(tokens.size() - 1);
        // getEnd is exclusive. For the line "set lin " the last token ends at 7 of 8, so the
        // result is true; for "set lin" it is false.
        return last.getEnd() < last.getLine().length();
    }

    /** The tokens this node consumed. */
    public List<Token> getTokens() {
        // A read-only view of the shared list, from this node's start to its current position.
        return Collections.unmodifiableList(tokens.subList(startIndex, position));
    }

    /** The first token this node consumed, or null. */
    public Token getFirstToken() {
        return position > startIndex ? tokens.get(startIndex) : null;
    }

    int getPosition() {
        return position;
    }

    // === Tree === //

    /**
     * A new node for the expression, starting at this node's position.
     */
    public Node createChildContext(Expression expression) {
        // The child advances on its own. This node moves only when the child is added, so a failed
        // child is just dropped.
        return new Node(tokens, environment, expression, position);
    }

    /**
     * Adds a matched child: this node moves past the child's tokens and keeps the child's furthest
     * parse error.
     */
    public void addChildNode(Node childNode) {
        childNodes.add(childNode);
        // A child that consumed nothing leaves the position as it is.
        if (childNode.position > position) {
            position = childNode.position;
        }
        // Keeps a matched child's error found further in, which the grammar uses to report
        // left-over tokens.
        if (childNode.parseError != null) {
            setParseError(childNode.parseError);
        }
    }

    public List<Node> getChildNodes() {
        return Collections.unmodifiableList(childNodes);
    }

    /** The first child, or null. */
    public Node getFirstChild() {
        return childNodes.isEmpty() ? null : childNodes.get(0);
    }

    public Environment getEnvironment() {
        return environment;
    }

    /** The name of the element this node was made for. */
    public String getNodeName() {
        if (expression instanceof NamedExpression) {
            return ((NamedExpression) expression).getName();
        }
        return expression != null ? expression.toString() : "ROOT";
    }

    // === Value === //

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Sets the value from a child: the child's value itself, or what the transformer makes of the
     * child. Transformer errors become semantic errors of this node.
     */
    public void setValueFrom(Node childNode, Transformer<Node, ?> transformer) {
        if (transformer == null) {
            value = childNode.getValue();
        } else {
            // Errors the transformer reports become semantic errors of this node, without repeats.
            value = transformer.transform(childNode, new TransformContextImpl(this::addSemanticError, null), environment);
        }
    }

    /**
     * Sets the value from several children: the list of their values, or what the transformer
     * makes of the children.
     */
    void setValueFromNodes(List<Node> nodes, Transformer<List<Node>, ?> transformer) {
        if (transformer == null) {
            List<Object> values = new ArrayList<>(nodes.size());
            for (Node node : nodes) {
                values.add(node.getValue());
            }
            // One value per node in order, nulls included (for example from an empty match).
            value = values;
        } else {
            value = transformer.transform(nodes, new TransformContextImpl(this::addSemanticError, null), environment);
        }
    }

    /**
     * The text this node consumed: the value of a single token, or the line text spanned by several
     * tokens; empty when nothing was consumed.
     */
    public String getRawValue() {
        // Nothing consumed, including a node that has not advanced past its start.
        if (position <= startIndex) {
            return "";
        }
        Token first = tokens.get(startIndex);
        // A single token yields its value, which may differ from its raw text. Several tokens
        // yield the line text from the first start to the last end, spaces included; for example,
        // tokens a and b in "x a  b" give "a  b".
        if (position - startIndex == 1) {
            return first.getValue();
        }
        Token last = tokens.get(position - 1);
        return first.getLine().substring(first.getStart(), last.getEnd());
    }

    // === Outcome === //

    public boolean isMatched() {
        return matched;
    }

    public void setMatched() {
        matched = true;
    }

    public ParseError getParseError() {
        return parseError;
    }

    /**
     * Records a parse error; of several errors the one furthest into the tokens is kept.
     */
    public void setParseError(ParseError parseError) {
        // A null error is ignored. With an error at index 3, a new one at 2 is ignored and one at
        // 3 replaces it.
        if (parseError != null && (this.parseError == null || parseError.getTokenIndex() >= this.parseError.getTokenIndex())) {
            this.parseError = parseError;
        }
    }

    /**
     * Records that the element did not accept the token (null: the end of the line).
     */
    public void setParseErrorUsing(Token token) {
        // The end of the line gets index tokens.size(), past every real token, so it wins over
        // errors at real tokens.
        int tokenIndex = token == null ? tokens.size() : indexOf(token);
        Locale locale = environment.getLocale();
        // An element with no or empty syntax, such as the root or an empty match, gives the
        // generic "unexpected token".
        String detail = expression != null && expression.getSyntax() != null && !expression.getSyntax().get().isEmpty()
                ? Messages.format(Messages.Key.EXPECTED, locale, expression.getSyntax().get())
                : Messages.getString(Messages.Key.UNEXPECTED_TOKEN, locale);
        String message = Messages.format(Messages.Key.SYNTAX_ERROR, locale,
                token != null ? token.getRawValue() : "<eol>",
                token != null ? token.getStart() : lineLength(),
                detail);
        setParseError(new ParseError(token, tokenIndex, message));
    }

    public List<SemanticError> getSemanticErrors() {
        return Collections.unmodifiableList(semanticErrors);
    }

    public void addSemanticError(String message) {
        SemanticError error = new SemanticError(message);
        // Repeats are skipped by SemanticError equality.
        if (!semanticErrors.contains(error)) {
            semanticErrors.add(error);
        }
    }

    public void mergeSemanticErrors(Collection<SemanticError> errors) {
        for (SemanticError error : errors) {
            if (!semanticErrors.contains(error)) {
                semanticErrors.add(error);
            }
        }
    }

    /** The completion candidates gathered, in the order found, without repeats. */
    public Collection<String> getCompletions() {
        return Collections.unmodifiableSet(completions);
    }

    public void mergeCompletions(Collection<String> moreCompletions) {
        // The set keeps first-found order and drops repeats.
        completions.addAll(moreCompletions);
    }

    @Override
    public String toString() {
        return getNodeName() + (matched ? "=" + value : " (unmatched)");
    }

    private int indexOf(Token token) {
        // Searched by identity from this node's start first, since an equal token may occur
        // earlier in the line. Then by equality, and this node's position if absent.
        for (int t = startIndex; t < tokens.size(); t++) {
            if (tokens.get(t) == token) {
                return t;
            }
        }
        int index = tokens.indexOf(token);
        return index >= 0 ? index : position;
    }

    private int lineLength() {
        return tokens.isEmpty() ? 0 : tokens.get(tokens.size() - 1).getLine().length();
    }

    /**
     * Where and why the tokens did not fit the grammar.
     */
    public static class ParseError {
        private final Token token;
        private final int tokenIndex;
        private final String message;

        ParseError(Token token, int tokenIndex, String message) {
            this.token = token;
            this.tokenIndex = tokenIndex;
            this.message = message;
        }

        /** The token that did not fit, or null at the end of the line. */
        public Token getToken() {
            return token;
        }

        /** The index of the token in the parsed token list. */
        public int getTokenIndex() {
            return tokenIndex;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * Used when a parse is run without an environment: no connection, the default locale.
     */
    private static final class DefaultEnvironment implements Environment {
        static final DefaultEnvironment INSTANCE = new DefaultEnvironment();

        @Override
        public Path getAbsolutePath(String filePath) {
            return Paths.get(filePath).toAbsolutePath();
        }

        @Override
        public Optional<Connection> getConnection() {
            return Optional.empty();
        }

        @Override
        public int getConsoleLineSize() {
            // A fixed width of 80 columns when no console is known.
            return 80;
        }

        @Override
        public Locale getLocale() {
            return Locale.getDefault();
        }

        @Override
        public ScriptRunnerContext getCtx() {
            // No script runner context, so callers of getCtx must handle null.
            return null;
        }
    }
}
