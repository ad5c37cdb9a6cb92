package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Optional;
import java.util.Set;

/**
 * A grammar element with a name of its own, which may have help text.
 */
public interface NamedExpression extends Expression {

    String getName();

    /**
     * Empty when the element has no help text of its own.
     */
    Optional<String> getHelpId();

    /** The words by which the element may be typed. */
    Set<String> getSynonyms();
}
