/*
 * Builds an optional element: the inner builder is built through the grammar build context,
 * wrapped in a QMark and passed to context.compose. When parsed, QMark tries the inner expression
 * in a child node and copies that node's completions and semantic errors up to its own node. It
 * then marks its own node matched whether or not the child matched, so an optional element can
 * never make the enclosing parse fail.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Builds an optional element. When the element is absent the match still succeeds, consuming
 * nothing, with a null value; otherwise the value is the element's, or what the transformer makes
 * of its node.
 */
public class QMarkBuilder extends ExpressionBuilder {
    private final Transformer<Node, ?> transformer;
    private final ExpressionBuilder builder;

    protected QMarkBuilder(Transformer<Node, ?> transformer, ExpressionBuilder builder) {
        this.transformer = transformer;
        this.builder = builder;
    }

    @Override
    protected Expression build(GrammarBuildContext context) {
        return context.compose(new QMark(transformer, context.build(builder)));
    }

    private static final class QMark implements Expression {
        private final Transformer<Node, ?> transformer;
        private final Expression expression;

        QMark(Transformer<Node, ?> transformer, Expression expression) {
            this.transformer = transformer;
            this.expression = expression;
        }

        @Override
        public Syntax getSyntax() {
            // The square brackets already group the element, so the inner text is taken with get()
            // and the result never asks for braces; an inner text x gives [x].
            return new Syntax("[" + expression.getSyntax().get() + "]", false);
        }

        @Override
        public void visitNamedExpressions(NamedExpressionVisitor visitor) {
            expression.visitNamedExpressions(visitor);
        }

        @Override
        public void parse(Node node) {
            Node childNode = node.createChildContext(expression);
            expression.parse(childNode);
            // Completions and semantic errors are merged before the match check, so suggestions
            // for an absent optional element still reach the caller.
            node.mergeCompletions(childNode.getCompletions());
            node.mergeSemanticErrors(childNode.getSemanticErrors());
            if (childNode.isMatched()) {
                node.addChildNode(childNode);
                node.setValueFrom(childNode, transformer);
            } else {
                // The child's parse error is recorded on the node even though the node goes on to
                // match.
                node.setParseError(childNode.getParseError());
                node.setValue(null);
            }
            // Reached in both branches; on failure no child node is added, so the absent element
            // contributes only the null value.
            node.setMatched();
        }

        @Override
        public String toString() {
            return "QMARK";
        }
    }
}
