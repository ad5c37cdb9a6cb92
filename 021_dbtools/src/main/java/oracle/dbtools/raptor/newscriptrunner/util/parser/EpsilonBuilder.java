package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Builds an element that matches nothing, without consuming a token; its value is null.
 */
public class EpsilonBuilder extends ExpressionBuilder {

    protected EpsilonBuilder() {
    }

    @Override
    protected Expression build(GrammarBuildContext context) {
        return context.compose(new Epsilon());
    }

    private static final class Epsilon implements Expression {
        @Override
        public Syntax getSyntax() {
            // Empty syntax, so a parse error made for this element reads "unexpected token" rather
            // than "expected ...".
            return new Syntax("", false);
        }

        @Override
        public void visitNamedExpressions(NamedExpressionVisitor visitor) {
            // nothing named here
        }

        @Override
        public void parse(Node node) {
            // Consumes no token, so the position is unchanged and the enclosing element sees a
            // null value at this place.
            node.setValue(null);
            node.setMatched();
        }

        @Override
        public String toString() {
            return "EPSILON";
        }
    }
}
