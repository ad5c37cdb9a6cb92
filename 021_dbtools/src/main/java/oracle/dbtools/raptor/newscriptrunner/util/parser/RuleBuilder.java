/*
 * Collects the pieces of a grammar rule: the id, an optional name and help id, the flattened flag
 * and the expression builder. Making the Rule itself is deferred until the grammar is built. The
 * public build() only ends the fluent chain and hands back the builder. The package-private
 * build(GrammarBuildContext) later resolves the name properties, builds the expression through the
 * context and wraps everything in a RuleImpl. eq must have been called before that second step, or
 * it throws.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Objects;
import java.util.Optional;

/**
 * Builds a {@link Rule}: {@code Factory.rule(id).eq(expression)}.
 */
public final class RuleBuilder {
    private final NamePropertiesBuilder namePropertiesBuilder = new NamePropertiesBuilder();
    private final Id id;
    private ExpressionBuilder expressionBuilder;
    private boolean flattened;

    protected RuleBuilder(Id id) {
        // A null id fails at once with a NullPointerException naming "rule id", instead of failing
        // later during the grammar build.
        this.id = Objects.requireNonNull(id, "rule id");
    }

    /** Sets the expression the rule stands for. */
    public RuleBuilder eq(ExpressionBuilder expressionBuilder) {
        // Calling eq again replaces the earlier expression; only the last one set is built.
        this.expressionBuilder = expressionBuilder;
        return this;
    }

    /** References show the rule's expression inline (see {@link Rule#isFlattened()}). */
    public RuleBuilder flattened() {
        // Once set, the flag cannot be cleared through this builder.
        this.flattened = true;
        return this;
    }

    public RuleBuilder name(String name) {
        namePropertiesBuilder.setName(name);
        return this;
    }

    public RuleBuilder helpId(String helpId) {
        namePropertiesBuilder.setHelpId(helpId);
        return this;
    }

    /** Leaves the help id of the rule unset. */
    public RuleBuilder helpId() {
        namePropertiesBuilder.setHelpId(null);
        return this;
    }

    /**
     * Ends the rule's definition; the rule itself is built with its grammar, so this returns the
     * builder for {@link GrammarBuilder#add(RuleBuilder)}.
     */
    public RuleBuilder build() {
        return this;
    }

    Id getId() {
        return id;
    }

    Rule build(GrammarBuildContext context) {
        // A rule whose eq was never called is rejected with the rule id in the message.
        if (expressionBuilder == null) {
            throw new IllegalArgumentException("rule " + id + " has no expression");
        }
        // Name properties are resolved only here, so setters called after the public build() still
        // take effect, as long as they come before the grammar is built.
        return new RuleImpl(this, namePropertiesBuilder.build(id, true), context.build(expressionBuilder));
    }

    private static final class RuleImpl implements Rule {
        private final Id id;
        private final String name;
        private final Optional<String> helpId;
        private final boolean flattened;
        private final Expression expression;

        private RuleImpl(RuleBuilder builder, NamePropertiesBuilder.NameProperties nameProperties, Expression expression) {
            this.id = builder.id;
            this.name = nameProperties.getName();
            this.helpId = nameProperties.getHelpId();
            this.flattened = builder.flattened;
            this.expression = expression;
        }

        @Override
        public Id getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Optional<String> getHelpId() {
            return helpId;
        }

        @Override
        public Syntax getSyntax() {
            // A rule is written like a parameter, as its lower-cased name in angle brackets; a
            // rule named SET_ITEM reads <set_item>.
            return new Syntax("<" + name.toLowerCase() + ">", false);
        }

        @Override
        public Expression getExpression() {
            return expression;
        }

        @Override
        public boolean isFlattened() {
            return flattened;
        }

        @Override
        public String asBNF() {
            // The right side uses get(), not getNested, so it is never wrapped in braces; a rule
            // SHOW whose expression reads SH[OW] <item> gives <show> ::= SH[OW] <item>.
            return getSyntax().get() + " ::= " + expression.getSyntax().get();
        }

        @Override
        public String toString() {
            return asBNF();
        }
    }
}
