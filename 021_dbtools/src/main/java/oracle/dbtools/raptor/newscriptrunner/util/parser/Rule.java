package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * A named grammar rule: an id bound to an expression. Other rules refer to it with
 * {@link Factory#ref(Id)}; the first rule of a grammar is where parsing starts.
 */
public interface Rule extends NamedItem {

    /** The expression the rule stands for. */
    Expression getExpression();

    /**
     * True when references to the rule show its expression in usage text rather than
     * {@code <name>}, and the rule is not listed on its own.
     */
    boolean isFlattened();

    /** The rule written as {@code <name> ::= expression}. */
    String asBNF();
}
