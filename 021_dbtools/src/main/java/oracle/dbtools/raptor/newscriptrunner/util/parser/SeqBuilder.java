/*
 * Builds a sequence expression: each element builder is built through the grammar build context in
 * order, and the results are wrapped in a Seq passed to context.compose. Parsing walks the
 * elements left to right, each in its own child node of the same parent node, and stops at the
 * first element that fails. Only when every element matches does the node get a value, made from
 * the list of child nodes and the transformer, and become matched.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Builds a sequence: every element must match, one after the other. Its value is the list of the
 * element values, or what the transformer makes of the element nodes.
 */
public class SeqBuilder extends ExpressionBuilder {
    private final Transformer<List<Node>, ?> transformer;
    private final ExpressionBuilder[] builders;

    protected SeqBuilder(Transformer<List<Node>, ?> transformer, ExpressionBuilder... builders) {
        this.transformer = transformer;
        // The varargs array is cloned, so a caller who later changes the array does not change the
        // sequence.
        this.builders = builders.clone();
    }

    @Override
    protected Expression build(GrammarBuildContext context) {
        List<Expression> expressions = new ArrayList<>(builders.length);
        for (ExpressionBuilder builder : builders) {
            expressions.add(context.build(builder));
        }
        return context.compose(new Seq(transformer, expressions));
    }

    private static final class Seq implements Expression {
        private final Transformer<List<Node>, ?> transformer;
        private final List<Expression> expressions;

        Seq(Transformer<List<Node>, ?> transformer, List<Expression> expressions) {
            this.transformer = transformer;
            // List.copyOf makes an unmodifiable copy and throws NullPointerException if any
            // element expression is null.
            this.expressions = List.copyOf(expressions);
        }

        @Override
        public Syntax getSyntax() {
            StringBuilder buff = new StringBuilder();
            // Only elements with non-empty text are counted, so one visible element among empty
            // ones is not put in braces.
            int parts = 0;
            for (Expression expression : expressions) {
                Syntax syntax = expression.getSyntax();
                // Elements with empty usage text are skipped so they leave no doubled or stray
                // spaces.
                if (syntax.get().isEmpty()) {
                    continue;
                }
                if (buff.length() > 0) {
                    buff.append(' ');
                }
                // An element that asks for brackets, such as a choice inside the sequence, is
                // wrapped in braces here.
                buff.append(syntax.getNested());
                parts++;
            }
            // More than one visible part makes the sequence itself ask for braces when nested;
            // elements SET and <name> give SET <name> with the flag true, which reads {SET <name>}
            // inside another element.
            return new Syntax(buff.toString(), parts > 1);
        }

        @Override
        public void visitNamedExpressions(NamedExpressionVisitor visitor) {
            for (Expression expression : expressions) {
                expression.visitNamedExpressions(visitor);
            }
        }

        @Override
        public void parse(Node node) {
            List<Node> childNodes = new ArrayList<>(expressions.size());
            for (Expression expression : expressions) {
                Node childNode = node.createChildContext(expression);
                expression.parse(childNode);
                node.mergeCompletions(childNode.getCompletions());
                // Merging happens before the match check, so the failing element's completions
                // still reach the parent.
                node.mergeSemanticErrors(childNode.getSemanticErrors());
                if (!childNode.isMatched()) {
                    node.setParseError(childNode.getParseError());
                    // Returns with no value and no match; child nodes already added for earlier
                    // elements stay on the node.
                    return;
                }
                node.addChildNode(childNode);
                childNodes.add(childNode);
            }
            // With no elements the loop never runs, so an empty sequence matches with an empty
            // child list.
            node.setValueFromNodes(childNodes, transformer);
            node.setMatched();
        }

        @Override
        public String toString() {
            return "SEQ";
        }
    }
}
