/*
 * Builds an expression that stands for a named grammar rule, resolved by id only after the grammar
 * is built, so rules can refer to each other in any order. The build step creates the placeholder
 * and registers a resolver with the build context that fills in the rule name, expression and
 * flattened flag. Until that resolver runs, the placeholder has no expression, so syntax and
 * parsing need resolution first. Parsing delegates to the referenced rule's expression in a child
 * node.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Builder that references a rule with a certain Id.
 */
public final class RefBuilder extends ExpressionBuilder {

    private final Transformer<Node, ?> transformer;
    private final Id ruleId;

    protected RefBuilder(Transformer<Node, ?> transformer, Id ruleId) {
        this.transformer = transformer;
        this.ruleId = ruleId;
    }

    /** Returns rule id required by this builder. */
    public Id getRuleId() {
        return ruleId;
    }

    @Override
    protected Expression build(GrammarBuildContext context) {
        Ref ref = new Ref(context, this);
        // The lookup is deferred to the resolver, so the referenced rule may be added to the
        // grammar after this builder.
        context.addResolver((lookup) -> ref.setRule(lookup.apply(ruleId)));
        return context.compose(ref);
    }

    private static class Ref implements Expression {

        private final Transformer<Node, ?> transformer;
        private String refName;
        private Expression expression;
        private boolean flattened;

        Ref(GrammarBuildContext context, RefBuilder builder) {
            transformer = builder.transformer;
        }

        void setRule(Rule rule) {
            refName = rule.getName().toLowerCase();
            expression = rule.getExpression();
            flattened = rule.isFlattened();
        }

        @Override
        public Syntax getSyntax() {
            // A flattened rule shows its own expression's syntax inline; otherwise the name is
            // shown lowercased in angle brackets, e.g. rule "FILE_NAME" gives "<file_name>".
            if (flattened) {
                return expression.getSyntax();
            } else {
                StringBuilder buff = new StringBuilder();
                buff.append('<');
                buff.append(refName);
                buff.append('>');
                return new Syntax(buff.toString(), false);
            }
        }

        @Override
        public void visitNamedExpressions(NamedExpressionVisitor visitor) {
            // Intentionally empty
        }

        @Override
        public void parse(Node node) {
            // The referenced rule parses in its own child node; only on a match is it attached and
            // its value converted by this builder's transformer.
            Node childNode = node.createChildContext(expression);
            expression.parse(childNode);
            if (childNode.isMatched()) {
                node.addChildNode(childNode);
                node.setValueFrom(childNode, transformer);
                node.setMatched();
            } else {
                node.setParseError(childNode.getParseError());
            }
            // Completions and semantic errors from the child are kept whether or not it matched.
            node.mergeCompletions(childNode.getCompletions());
            node.mergeSemanticErrors(childNode.getSemanticErrors());
        }

        @Override
        public String toString() {
            return "REF";
        }
    }
}
