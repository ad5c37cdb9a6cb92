package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Receives the named elements of a grammar.
 */
@FunctionalInterface
public interface NamedExpressionVisitor {

    /**
     * Receives each named element handed over by visitNamedExpressions.
     */
    void accept(NamedExpression expression);
}
