/*
 * Builds a one-or-more repetition: the inner builder is built through the grammar build context
 * and wrapped in a RepeatExpression with minimum 1, which goes through context.compose.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Builds an element that matches one or more times in a row.
 */
public class PlusBuilder extends ExpressionBuilder {
    private final Transformer<List<Node>, ?> transformer;
    private final ExpressionBuilder builder;

    protected PlusBuilder(Transformer<List<Node>, ?> transformer, ExpressionBuilder builder) {
        this.transformer = transformer;
        this.builder = builder;
    }

    @Override
    protected Expression build(GrammarBuildContext context) {
        // Minimum 1 makes the match fail when the element fits zero times, and the usage text
        // reads element... rather than [element]....
        return context.compose(new RepeatExpression(transformer, context.build(builder), 1));
    }
}
