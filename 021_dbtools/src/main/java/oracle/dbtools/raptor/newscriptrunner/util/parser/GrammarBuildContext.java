package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * State shared while the rules of one grammar are built: references to rules are resolved once
 * every rule exists.
 */
public class GrammarBuildContext {
    /**
     * Filled while rules are built and emptied by resolve.
     */
    private final List<Consumer<Function<Id, Rule>>> resolvers = new ArrayList<>();

    GrammarBuildContext() {
    }

    /**
     * Registers an action to run once all rules are built; it receives the rule lookup by id.
     */
    public void addResolver(Consumer<Function<Id, Rule>> resolver) {
        resolvers.add(resolver);
    }

    /**
     * Takes a freshly built element into the grammar and returns the element to use.
     */
    public Expression compose(Expression expression) {
        return expression;
    }

    /** Builds the element of a nested builder. */
    Expression build(ExpressionBuilder builder) {
        return builder.build(this);
    }

    /**
     * Runs in registration order; an exception from the lookup stops the remaining resolvers.
     */
    void resolve(Function<Id, Rule> lookup) {
        for (Consumer<Function<Id, Rule>> resolver : resolvers) {
            resolver.accept(lookup);
        }
        // Cleared so a second resolve does not run the same resolvers again.
        resolvers.clear();
    }
}
