/*
 * Defines a grammar element that tries several alternatives at the same position and keeps the one
 * that consumed the most tokens. The builder builds each nested alternative through the shared
 * GrammarBuildContext, in the given order, and wraps them in a Choice. During a parse, each
 * alternative gets its own child node starting at the parent's current position. Completions from
 * every alternative are merged, and parse errors from the unmatched ones are passed up, where the
 * node keeps the furthest. The winning child is then attached, which moves the parent past its
 * tokens, and it supplies the value either directly or through the transformer.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Builds a choice: the alternative that matches the most tokens wins (the earlier one on a tie).
 * Its value is the value of that alternative, or what the transformer makes of its node.
 */
public class ChoiceBuilder extends ExpressionBuilder {
    private final Transformer<Node, ?> transformer;
    private final ExpressionBuilder[] builders;

    protected ChoiceBuilder(Transformer<Node, ?> transformer, ExpressionBuilder... builders) {
        this.transformer = transformer;
        // The varargs array is cloned, so later changes to the caller's array do not alter this
        // builder.
        this.builders = builders.clone();
    }

    @Override
    protected Expression build(GrammarBuildContext context) {
        List<Expression> expressions = new ArrayList<>(builders.length);
        for (ExpressionBuilder builder : builders) {
            expressions.add(context.build(builder));
        }
        return context.compose(new Choice(transformer, expressions));
    }

    private static final class Choice implements Expression {
        private final Transformer<Node, ?> transformer;
        private final List<Expression> expressions;

        Choice(Transformer<Node, ?> transformer, List<Expression> expressions) {
            this.transformer = transformer;
            this.expressions = List.copyOf(expressions);
        }

        @Override
        public Syntax getSyntax() {
            StringBuilder buff = new StringBuilder();
            for (Expression expression : expressions) {
                // The separator goes only between alternatives, so three of them give "a | b | c".
                if (buff.length() > 0) {
                    buff.append(" | ");
                }
                buff.append(expression.getSyntax().get());
            }
            return new Syntax(buff.toString(), expressions.size() > 1);
        }

        @Override
        public void visitNamedExpressions(NamedExpressionVisitor visitor) {
            for (Expression expression : expressions) {
                expression.visitNamedExpressions(visitor);
            }
        }

        @Override
        public void parse(Node node) {
            Node best = null;
            List<Node> failed = new ArrayList<>();
            for (Expression expression : expressions) {
                // The parent node is not advanced inside this loop, so every alternative starts
                // from the same token.
                Node childNode = node.createChildContext(expression);
                expression.parse(childNode);
                // Completions are merged whether or not the alternative matched, so suggestions
                // cover every branch.
                node.mergeCompletions(childNode.getCompletions());
                if (childNode.isMatched()) {
                    // The strict comparison keeps the earlier alternative on a tie. With consumed
                    // positions 2 and 2 the first wins; with 1 and 3 the second wins.
                    if (best == null || childNode.getPosition() > best.getPosition()) {
                        best = childNode;
                    }
                } else {
                    failed.add(childNode);
                }
            }
            for (Node failedNode : failed) {
                // This also runs when an alternative matched, so an error from a failed
                // alternative that got further into the tokens still reaches the node.
                node.setParseError(failedNode.getParseError());
            }
            if (best == null) {
                // No alternative fits: the problems found in any of them are reported.
                for (Node failedNode : failed) {
                    node.mergeSemanticErrors(failedNode.getSemanticErrors());
                }
                return;
            }
            // On success only the winner's semantic errors are kept; those of the other
            // alternatives are dropped.
            node.mergeSemanticErrors(best.getSemanticErrors());
            node.addChildNode(best);
            // With a null transformer, the winner's own value is taken unchanged.
            node.setValueFrom(best, transformer);
            node.setMatched();
        }

        @Override
        public String toString() {
            return "CHOICE";
        }
    }
}
