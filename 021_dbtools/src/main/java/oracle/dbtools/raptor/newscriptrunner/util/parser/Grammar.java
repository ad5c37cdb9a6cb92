package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * A set of rules that parses the tokens following a command name; the first rule is the start
 * rule.
 *
 * @param <T> the type of the value the grammar produces
 */
public interface Grammar<T> {

    /** The rules, the start rule first. */
    List<Rule> getRules();

    /**
     * Parses the tokens with the start rule. The returned root node is matched only when the start
     * rule matched every token; its first child is then the start rule's node, holding the value.
     * Otherwise it holds the parse error. Completions and semantic errors are gathered either way.
     */
    Node parse(List<Token> tokens, Environment environment);

    /** True when the command needs tokens for this grammar. */
    boolean isRequired();

    /** The value used when there are no tokens for the grammar. */
    T getDefaultValue();

    /** The type of the value. */
    Class<?> getDataType();
}
