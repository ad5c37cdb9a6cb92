package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Matches an element as many times as it fits, at least {@code minimum} times. Its value is the
 * list of the repetition values, or what the transformer makes of the repetition nodes.
 */
final class RepeatExpression implements Expression {
    private final Transformer<List<Node>, ?> transformer;
    private final Expression expression;
    private final int minimum;

    RepeatExpression(Transformer<List<Node>, ?> transformer, Expression expression, int minimum) {
        this.transformer = transformer;
        this.expression = expression;
        this.minimum = minimum;
    }

    @Override
    public Syntax getSyntax() {
        Syntax syntax = expression.getSyntax();
        if (minimum == 0) {
            return new Syntax("[" + syntax.get() + "]...", false);
        }
        // With minimum 0 the element <a> reads as [<a>]..., otherwise as <a>.... A bracketed
        // element such as a|b reads as {a|b}....
        return new Syntax(syntax.getNested() + "...", false);
    }

    @Override
    public void visitNamedExpressions(NamedExpressionVisitor visitor) {
        expression.visitNamedExpressions(visitor);
    }

    @Override
    public void parse(Node node) {
        List<Node> childNodes = new ArrayList<>();
        boolean emptyMatched = false;
        while (true) {
            Node childNode = node.createChildContext(expression);
            expression.parse(childNode);
            node.mergeCompletions(childNode.getCompletions());
            node.mergeSemanticErrors(childNode.getSemanticErrors());
            if (!childNode.isMatched()) {
                // The error of the repetition that stopped the loop is kept even when the repeat
                // as a whole matches.
                node.setParseError(childNode.getParseError());
                break;
            }
            if (childNode.getPosition() == node.getPosition()) {
                // A repetition that consumes nothing would repeat for ever.
                // Once matched empty, it stands for every repetition still needed.
                emptyMatched = childNodes.size() < minimum;
                if (emptyMatched) {
                    node.addChildNode(childNode);
                    childNodes.add(childNode);
                }
                break;
            }
            node.addChildNode(childNode);
            childNodes.add(childNode);
        }
        // With minimum 1 and only an empty match on the first try, that empty node is kept once
        // and the repeat matches. With minimum 0 the empty node is dropped.
        if (childNodes.size() < minimum && !emptyMatched) {
            // Too few repetitions: the node stays unmatched, carrying the parse error set above.
            return;
        }
        node.setValueFromNodes(childNodes, transformer);
        node.setMatched();
    }

    @Override
    public String toString() {
        return minimum == 0 ? "STAR" : "PLUS";
    }
}
