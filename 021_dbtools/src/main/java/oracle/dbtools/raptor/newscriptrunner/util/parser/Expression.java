package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * A built grammar element that matches tokens.
 */
public interface Expression {

    /** How the element is written in usage text. */
    Syntax getSyntax();

    /** Hands the named elements (words, variables, literals) inside this one to the visitor. */
    void visitNamedExpressions(NamedExpressionVisitor visitor);

    /**
     * Matches tokens from the node's position on. On success the node is marked matched and
     * holds the value; otherwise it holds the parse error.
     */
    void parse(Node node);
}
