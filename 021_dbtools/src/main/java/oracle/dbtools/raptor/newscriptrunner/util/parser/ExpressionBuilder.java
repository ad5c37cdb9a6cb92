package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Base of the grammar element builders made by {@link Factory}; the elements are built when the
 * grammar is built.
 */
public abstract class ExpressionBuilder {

    protected ExpressionBuilder() {
    }

    /**
     * Rules may not all exist yet; references to them go through context.addResolver.
     */
    protected abstract Expression build(GrammarBuildContext context);
}
